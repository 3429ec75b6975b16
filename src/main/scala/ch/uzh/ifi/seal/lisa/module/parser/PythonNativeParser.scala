/*
 * Turns one revision's Python files into a parse-tree graph by piping their sources as JSON to a
 * python3 child process and reading back one row per node. Each row becomes an ObjectVertex whose
 * state for the single-revision range holds its label and name, with edges to and from its parent.
 * A node keeps the same id in every revision where its path and position match, so the graph
 * merges its range states into one vertex.
 */
package ch.uzh.ifi.seal.lisa.module.parser

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8

import ch.uzh.ifi.seal.lisa.core.computation._
import ch.uzh.ifi.seal.lisa.core.public_.Parser
import com.signalcollect.GraphEditor
import spray.json._

import scala.io.Source

/**
 * Parses Python with python3's own ast module: one vertex per node but for expression contexts,
 * linked to its children by HAS_CHILD and to its parent by HAS_PARENT. A file that python3 cannot
 * parse is left out of its revision, with a line on stderr.
 */
object PythonNativeParser extends Parser {

  override val suffixes = List(".py")

  val domain = PythonNativeParseTree

  // Reads {path: source} and writes {path: [[position, parent position, label, str, line], ...]}.
  private val script =
    """import ast, json, sys
      |def nodes(tree):
      |    out = []
      |    def visit(node, pos, parent, label):
      |        named = node.func if isinstance(node, ast.Call) else node
      |        s = next((v for v in (getattr(named, a, None) for a in ('name', 'id', 'arg', 'attr')) if isinstance(v, str)), None)
      |        out.append([pos, parent, label, s, getattr(node, 'lineno', 0)])
      |        children = []
      |        for field, value in ast.iter_fields(node):
      |            children += [(v, field) for v in value] if isinstance(value, list) else [(value, '')]
      |        children = [c for c in children if isinstance(c[0], ast.AST) and not isinstance(c[0], ast.expr_context)]
      |        for i, (child, field) in enumerate(children):
      |            visit(child, pos + '.' + str(i), pos, type(child).__name__ + field)
      |    visit(tree, '0', None, 'Module')
      |    return out
      |result = {}
      |for path, source in json.load(sys.stdin).items():
      |    try:
      |        result[path] = nodes(ast.parse(source, path))
      |    except (SyntaxError, ValueError) as e:
      |        print(path + ': ' + str(e), file=sys.stderr)
      |json.dump(result, sys.stdout)
      |""".stripMargin

  override def parse(files: List[(String, ByteBuffer)], graph: GraphEditor[Any, Any], rev: Revision): ParseStats = {
    val range = RevisionRange(rev, rev)
    val sources = files.map { case (path, bytes) => path -> UTF_8.decode(bytes).toString }
    // One process runs per revision; its stderr goes to the console, so the script's syntax-error
    // lines show up there.
    val process = new ProcessBuilder("python3", "-c", script).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    process.getOutputStream.write(JsObject(sources.map { case (path, s) => path -> JsString(s) }: _*).compactPrint.getBytes(UTF_8))
    // Closing stdin ends the input that json.load waits for.
    process.getOutputStream.close()
    // Stdout is read in full before waitFor, so a large result cannot fill the pipe and stall the
    // child.
    val trees = Source.fromInputStream(process.getInputStream, "UTF-8").mkString.parseJson.asJsObject.fields
    process.waitFor()
    // Rows that don't match this shape are skipped by the pattern; positions look like 0, 0.1,
    // 0.1.2, so ids read path#0.1.
    for ((path, JsArray(nodes)) <- trees; JsArray(Vector(JsString(position), parent, JsString(label), str, JsNumber(line))) <- nodes) {
      val id = path + "#" + position
      val vertex = ObjectVertex(label, id, line.toInt, range, path, PythonNativeParseTree)
      // A node without a name, id, arg or attr gets no str key, so Literal lookups on it return
      // None.
      val literal = str match {
        case JsString(s) => Map("str" -> s)
        case _ => Map[String, String]()
      }
      vertex.state = VertexState(Map(range -> (AnalysisState() + TypeLabel(invert = false, label) + Literal(invert = false, literal))))
      graph.addVertex(vertex)
      parent match {
        case JsString(p) =>
          // The root row has a null parent and so gets no edges.
          graph.addEdge(path + "#" + p, DownwardEdge("HAS_CHILD", id))
          graph.addEdge(id, UpwardEdge("HAS_PARENT", path + "#" + p))
        case _ =>
      }
    }
    // A file absent from the output failed to parse; with three files and one syntax error, failed
    // is 1.
    val parsed = sources.filter(s => trees.contains(s._1)).map(_._2)
    // Lines count newline characters, so a last line without one is not counted.
    ParseStats(parsed.map(_.getBytes(UTF_8).length).sum, parsed.map(_.count(_ == '\n')).sum, files.size - parsed.size)
  }

}
