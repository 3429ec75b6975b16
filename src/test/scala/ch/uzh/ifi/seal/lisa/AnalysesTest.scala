/*
 * Runs single analyses end to end on small Python sources, which the python helper writes into a
 * one-commit Git repository, and checks the persisted lines of the form
 * id;from;to;metric;field;value. Most tests go through TestRepository.run, which collects the
 * output and shuts the computation down itself. The parent test keeps the computation through
 * executed instead, so it must call shutdown in its own finally block.
 */
package ch.uzh.ifi.seal.lisa

import ch.uzh.ifi.seal.lisa.module.analysis.ParentCountHelper
import ch.uzh.ifi.seal.lisa.core.computation.BaseVertex
import org.junit.Assert._
import org.junit.Test

/**
 * The analyses that no suite holds, each run from the start on Python.
 */
class AnalysesTest {

  private def python(source: String) = TestRepository(Map("code.py" -> source)).getPath

  @Test def longNestedBranchyMethodWithManyVariablesIsABrainMethod(): Unit = {
    // Forty if statements, each guarding an assignment to its own variable v0 to v39. With the
    // trailing for, while and inner if this makes 43 decision points, which matches the Mcc of 44
    // asserted below.
    val branches = (0 until 40).map(i => s"    if a > $i:\n        v$i = a + $i\n").mkString
    val source = "def brain(a, b):\n" + branches +
      "    for x in b:\n        while x:\n            if x > a:\n                break\n    return a\n\n" +
      "def short(a):\n    return a\n"
    val lines = TestRepository.run(python(source), "PythonNativeParser", "VertexCountAnalysis", "MccAnalysis",
      "ControlNestingAnalysis", "VariableCountAnalysis", "BrainMethodAnalysis")
    // The depth of 3 comes from the for, while and if chain. The forty top-level ifs reach only
    // one level.
    assertTrue(lines.contains("code.py#0.0;1;1;ControlNesting;n;3"))
    assertTrue(lines.contains("code.py#0.0;1;1;Mcc;n;44"))
    assertTrue(lines.contains("code.py#0.0;1;1;BrainMethod;b;true"))
    // short, with one statement and no branch, is the case that must come out false.
    assertTrue(lines.contains("code.py#0.1;1;1;BrainMethod;b;false"))
  }

  @Test def functionReturningTheWrapperThatCallsItsArgumentIsADecorator(): Unit = {
    val source = "def deco(f):\n    def wrapper():\n        return f()\n    return wrapper\n\n" +
      "def plain(f):\n    return 1\n\nclass K:\n" +
      List("one", "two").map(m => s"    def $m(f):\n        def w():\n            return f()\n        return w\n").mkString
    val lines = TestRepository.run(python(source), "PythonNativeParser", "DecoratorImplementationAnalysis")
    // Counts add up the tree. deco, K.one and K.two each count 1, so K holds 2 and the module 3.
    // plain returns no inner function and gets no line at all.
    assertEquals(List("code.py#0;1;1;DecoratorImplementation;n;3", "code.py#0.0;1;1;DecoratorImplementation;n;1",
      "code.py#0.2;1;1;DecoratorImplementation;n;2", "code.py#0.2.0;1;1;DecoratorImplementation;n;1",
      "code.py#0.2.1;1;1;DecoratorImplementation;n;1"), lines.filter(_.contains("DecoratorImplementation")))
  }

  @Test def parametersPerMethodAndTheirSumsPerClassAndFile(): Unit = {
    val source = "def f(a, b):\n    pass\n\nclass K:\n    def m(self, p):\n        pass\n    def n(self):\n        pass\n"
    val lines = TestRepository.run(python(source), "PythonNativeParser", "MethodParameterCountAnalysis")
    // m counts self, giving 2, and n counts 1, so K holds 3. The file line holds 2, the count of f
    // alone, so the class's 3 is not added to it.
    assertEquals(List("code.py#0;1;1;MethodParameterCount;n;2", "code.py#0.0;1;1;MethodParameterCount;n;2",
      "code.py#0.1;1;1;MethodParameterCount;n;3", "code.py#0.1.0;1;1;MethodParameterCount;n;2",
      "code.py#0.1.1;1;1;MethodParameterCount;n;1"), lines.filter(_.contains("MethodParameterCount")))
  }

  @Test def onlyTheRootOfAFileHasNoParent(): Unit = {
    val computation = TestRepository.executed(python("class K:\n    def m(self):\n        return 1\n"),
      "PythonNativeParser", "ParentCountAnalysis")
    try {
      val helper = new ParentCountHelper {}
      // Keeps the ids of vertices whose every range state the helper reports as root. forall is
      // also true on an empty map, so a vertex with no ranges would be counted too.
      val roots = computation.graph.mapReduce[BaseVertex, List[String]](v =>
        if (v.state.rangeStates.values.forall(helper.root)) List(v.id) else Nil, _ ++ _, Nil)
      assertEquals(List("code.py#0"), roots)
    } finally computation.shutdown()
  }

}
