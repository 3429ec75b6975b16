/*
 * Feeds a hand-written parse tree through a test parser, so the name analyses and
 * CarryDataAnalysis can be checked without a language front end. TreeParser turns each line into a
 * vertex with a type label and key=value literals, and links it to its parent by a downward and an
 * upward edge. TreeDomain maps the symbols the analyses test for onto those labels. The tests
 * build a LisaComputation directly on a one-file Git repository and compare the persisted Name
 * lines or the CarryData states.
 */
package ch.uzh.ifi.seal.lisa

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8

import ch.uzh.ifi.seal.lisa.core.computation._
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, GitSource, LisaComputation, Parser}
import ch.uzh.ifi.seal.lisa.module.analysis._
import com.signalcollect.GraphEditor
import org.junit.Assert._
import org.junit.Test

/**
 * The name analyses and CarryDataAnalysis on parse trees of a parser that the caller brings: here a
 * tree written one node a line, `label key=value…`, indented by two spaces a level.
 */
object TreeDomain extends Domain {
  override val mapping = Map(
    'class -> Set("ClassDeclaration"), 'method -> Set("MethodDeclaration"), 'parameter -> Set("FormalParameter"),
    'variableId -> Set("VariableDeclaratorId"), 'wrappedIdentifier -> Set("Identifier"), 'methodName -> Set("MethodName"))
}

object TreeParser extends Parser {
  val suffixes = List(".tree")
  val domain = TreeDomain
  def parse(files: List[(String, ByteBuffer)], graph: GraphEditor[Any, Any], rev: Revision): ParseStats = {
    val range = RevisionRange(rev, rev)
    for ((path, bytes) <- files) {
      // String.split drops trailing empty strings, so the tree's final newline adds no empty line.
      val lines = UTF_8.decode(bytes).toString.split("\n").toList
      // The fold keeps a stack of open (depth, id) pairs, deepest first. The parent of a line is
      // the nearest open entry that is shallower than it.
      lines.zipWithIndex.foldLeft(List[(Int, String)]()) { case (open, (line, i)) =>
        // Two leading spaces make one level, so six spaces give depth 3.
        val depth = line.prefixLength(_ == ' ') / 2
        val label :: literals = line.trim.split(" ").toList
        // Ids are the path and the zero-based line index, so shop.tree#3 is the MethodDeclaration
        // line.
        val id = s"$path#$i"
        val v = ObjectVertex(label, id, i, range, path, TreeDomain)
        v.state = VertexState(Map(range -> (AnalysisState() + TypeLabel(false, label) +
          Literal(false, literals.map(_.split("=")).map(kv => kv(0) -> kv(1)).toMap))))
        graph.addVertex(v)
        // Pops every open entry at the same depth or deeper. At FormalParameter (depth 2), the
        // entries of Identifier (3) and MethodName (2) are dropped, which leaves MethodDeclaration
        // as the parent.
        val ancestors = open.dropWhile(_._1 >= depth)
        // The root line finds no shallower entry and so gets no edges.
        ancestors.headOption.foreach { case (_, parent) =>
          graph.addEdge(parent, DownwardEdge("HAS_CHILD", id))
          graph.addEdge(id, UpwardEdge("HAS_PARENT", parent))
        }
        (depth, id) :: ancestors
      }
    }
    // Nothing is counted, so all statistics are zero.
    ParseStats(0, 0, 0)
  }
}

/**
 * Takes vertices with the given label as sources and collects their values at class vertices,
 * under the key names.
 */
class Carry(label: String) extends CarryDataAnalysis {
  override val key = "names"
  override def extract = d => s => s.is(label)
  override def store = d => s => s.is('class)(d)
}

class FrontEndsTest {

  private val tree =
    """ClassDeclaration Identifier=Shop Name=Shop
      |  Identifier IDENTIFIER=Shop
      |  FieldDeclaration str=stock
      |  MethodDeclaration Identifier=buy Name=buy str=buy
      |    MethodName
      |      Identifier IDENTIFIER=buy
      |    FormalParameter
      |      VariableDeclaratorId Identifier=amount
      |      Identifier IDENTIFIER=amount
      |""".stripMargin

  private lazy val repository = TestRepository(Map("shop.tree" -> tree)).getPath

  /**
   * Each argument list is one phase, so the two Carry analyses below run one after the other.
   */
  private def computation(phases: List[Analysis]*) = {
    val c = new LisaComputation(new GitSource(repository), List(TreeParser), phases.toList)
    c.execute()
    c
  }

  private def names(phases: List[Analysis]*) = {
    val c = computation(phases: _*)
    // Cuts each Name line down to its vertex id and its last field, the name.
    try c.persisted.filter(_.contains(";Name;name;")).map(l => l.takeWhile(_ != ';') + " " + l.split(";").last)
    finally c.shutdown()
  }

  @Test def antlrJavaNamesClassesMethodsAndParameters(): Unit =
    assertEquals(List("shop.tree#0 Shop", "shop.tree#3 buy", "shop.tree#6 amount"), names(List(AntlrJavaNameAnalysis)))

  @Test def antlrCSharpNamesClassesMethodsAndParameters(): Unit =
    assertEquals(List("shop.tree#0 Shop", "shop.tree#3 buy", "shop.tree#6 amount"), names(List(AntlrCSharpNameAnalysis)))

  @Test def jdkJavaNamesClassesAndMethods(): Unit =
    assertEquals(List("shop.tree#0 Shop", "shop.tree#3 buy"), names(List(JDKJavaNameAnalysis)))

  @Test def carriedValuesArriveNewestFirst(): Unit = {
    val c = computation(List(new Carry("FieldDeclaration")), List(new Carry("MethodDeclaration")))
    try {
      val carried = c.graph.mapReduce[BaseVertex, List[CarryData]](v =>
        v.state.rangeStates.values.map(_[CarryData]).filter(_.ds.nonEmpty).toList, _ ++ _, Nil)
      // buy, carried in the second phase, comes before stock from the first, and only one vertex
      // holds any carried data.
      assertEquals(List(CarryData(false, Map("names" -> List("buy", "stock")))), carried)
    } finally c.shutdown()
  }

}
