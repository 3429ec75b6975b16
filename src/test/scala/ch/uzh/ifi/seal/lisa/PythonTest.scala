/*
 * Runs the Python parser on a two-commit file and checks the Pythonic suite's persisted metrics
 * for the file, the class and the outer function in each revision. The second commit adds a method
 * grow to Shape. A further test walks every vertex of a parsed good file to check the type labels
 * and str literals the parser assigns. It also checks that a file with a syntax error adds no
 * vertex.
 */
package ch.uzh.ifi.seal.lisa

import ch.uzh.ifi.seal.lisa.core.computation.{BaseVertex, Literal, TypeLabel}
import org.junit.Assert._
import org.junit.Test

class PythonTest {

  private val shapes =
    """import functools
      |
      |
      |class Shape:
      |    def __init__(self, name):
      |        self.name = name
      |
      |    def __str__(self):
      |        return self.name
      |
      |    @functools.lru_cache()
      |    def area(self):
      |        print("area")
      |        return 0
      |
      |
      |def outer(xs):
      |    def inner(x):
      |        return x * 2
      |    ys = [inner(x) for x in xs]
      |    print(ys)
      |    ys.append(1)
      |    return ys
      |""".stripMargin

  /**
   * Inserts grow right after area's return, so Shape gains a fourth method in revision 2, with
   * child index 3.
   */
  private val grown = shapes.replace("        return 0\n", "        return 0\n\n    def grow(self, by):\n        print(by)\n")

  @Test def pythonicSuiteOfEachFileClassAndMethod(): Unit = {
    val repository = TestRepository(Map("shapes.py" -> shapes), Map("shapes.py" -> grown))
    val lines = TestRepository.run(repository.getPath, "PythonNativeParser", "PythonicAnalysisSuite")
    // Ids are child paths from the module. The import is child 0, so Shape is 0.1 and outer 0.2.
    val (file, shape, outer) = ("shapes.py#0;", "shapes.py#0.1;", "shapes.py#0.2;")
    // These values hold in both revisions, since adding grow leaves them unchanged.
    for (r <- List("1;1;", "2;2;")) {
      assertTrue(lines.contains(shape + r + "Name;name;Shape"))
      assertTrue(lines.contains(outer + r + "Name;name;outer"))
      assertTrue(lines.contains(file + r + "ClassCount;n;1"))
      assertTrue(lines.contains(file + r + "MethodCount;n;2"))
      assertTrue(lines.contains(file + r + "NestedFunctionCount;n;1"))
      assertTrue(lines.contains(outer + r + "NodeTypeCounters;counters;Map(ListComp -> 1)"))
      assertTrue(lines.contains(shape + r + "MagicMethods;n;2"))
      assertTrue(lines.contains(file + r + "Decorators;n;1"))
    }
    // Shape counts __init__, __str__ and area, and grow as well in revision 2.
    assertTrue(lines.contains(shape + "1;1;MethodCount;n;3"))
    assertTrue(lines.contains(shape + "2;2;MethodCount;n;4"))
    assertTrue(lines.contains("shapes.py#0.1.3;2;2;Name;name;grow"))
    // grow did not exist in revision 1, so its vertex has no line for that range.
    assertFalse(lines.exists(_.startsWith("shapes.py#0.1.3;1;1;")))
    val calls = lines.find(_.startsWith(outer + "1;1;CallNameCounters;counters;")).get
    // The printed map's entry order is not fixed, so the entries are compared as a set.
    assertEquals(Set("inner -> 1", "append -> 1", "print -> 1"),
      calls.stripPrefix(outer + "1;1;CallNameCounters;counters;Map(").stripSuffix(")").split(", ").toSet)
    // In revision 2 the file counts three print calls: area's, outer's and the new one in grow.
    assertTrue(lines.exists(l => l.startsWith(file + "2;2;CallNameCounters;counters;") && l.contains("print -> 3")))
  }

  @Test def labelsFollowTheParentsListFieldAndBrokenFilesAreLeftOut(): Unit = {
    val repository = TestRepository(Map("good.py" -> "def f(a):\n    print(a)\n    return a\n", "bad.py" -> "def broken(:\n"))
    val computation = TestRepository.executed(repository.getPath, "PythonNativeParser", "ChildCountAnalysis")
    try {
      val nodes = computation.graph.mapReduce[BaseVertex, List[(String, String, String)]](v => v.state.rangeStates.values
        .toList.map(s => (v.id, s[TypeLabel].label, s[Literal].map.getOrElse("str", ""))), _ ++ _, Nil)
      // Every vertex comes from good.py. bad.py cannot be parsed and adds none.
      assertTrue(nodes.forall(_._1.startsWith("good.py#")))
      val labels = nodes.map(n => n._2 -> n._3).toSet
      // A label is the node type, with the parent's list field appended when the node sits in one,
      // so a FunctionDef in the Module's body becomes FunctionDefbody. Since labels is a set, the
      // two Name entries stay apart only through their str values.
      assertEquals(Set("Module" -> "", "FunctionDefbody" -> "f", "arguments" -> "", "argargs" -> "a", "Exprbody" -> "",
        "Call" -> "print", "Name" -> "print", "Nameargs" -> "a", "Returnbody" -> "", "Name" -> "a"), labels)
    } finally computation.shutdown()
  }

}
