/*
 * Reads JVM class files with ASM and records each class, field, method, call site, field access
 * and local variable as a graph vertex. Containment is stored as paired downward and upward edges,
 * and cross-object links such as HAS_SUPER, CALLS, ACCESSES and HAS_TYPE are stored as
 * InterObjectEdges whose targets are ids built from internal names. parse runs a ClassReader over
 * each file, with a ClassExtractor chained in front of a ClassWriter. The extractor's visit sets
 * classPath, which visitField and visitMethod then use as a prefix, so it relies on ASM calling
 * visit before any members. Each method's calls, accesses and variables are handled by a
 * MethodExtractor that is given that method's id, and postprocess later adds the reverse of each
 * cross-object edge.
 */
package ch.uzh.ifi.seal.lisa.module.parser

import java.lang.reflect.Modifier
import java.nio.ByteBuffer

import ch.uzh.ifi.seal.lisa.core._
import ch.uzh.ifi.seal.lisa.core.computation.{BaseVertex, Domain, DownwardEdge, FileMeta, InterObjectEdge, Literal, ObjectEdge, ObjectVertex, ParseStats, Revision, RevisionRange, TypeLabel, UpwardEdge}
import ch.uzh.ifi.seal.lisa.core.public_.Parser
import ch.uzh.ifi.seal.lisa.module.analysis.AccessModifiers
import ch.uzh.ifi.seal.lisa.module.analysis.NameAnalysis.Name
import com.signalcollect.GraphEditor
import com.typesafe.scalalogging.LazyLogging
import org.objectweb.asm._

/**
 * Each symbol maps to the exact string the extractors below attach as TypeLabel, for example
 * 'method to "Method".
 */
object JavaASMGraph extends Domain {
  override val mapping = Map(
    // AST mapping
    'class ->        Set("Class"),
    'interface ->    Set("Interface"),
    'method ->       Set("Method"),
    'methodCall ->   Set("MethodCall"),
    'field ->        Set("Field"),
    'fieldAccess ->  Set("FieldAccess"),
    'variable ->     Set("Variable"))
}

object JavaASMParser extends Parser with LazyLogging {

  override val suffixes = List(".class")

  val domain = JavaASMGraph

  /**
   * Files are parsed one after another and share one revision range. Only the total byte count is
   * reported: files of 1200 and 800 bytes give ParseStats(2000, 0, 0).
   */
  override def parse(files: List[(String, ByteBuffer)], graph: GraphEditor[Any, Any], rev: Revision): ParseStats = {
    // A range from rev to rev, so every vertex made in this call gets state for this single
    // revision only.
    val revisionRange = RevisionRange(rev, rev)
    val bytecount = files.foldLeft(0) { (acc, file) =>
      // Requires an array-backed, writable buffer, otherwise array() throws. The whole backing
      // array is parsed and counted, ignoring position and limit.
      val bytes = file._2.array()
      val cr = new ClassReader(bytes)
      // Flags 0: the chained writer computes no frames or max stack sizes.
      val cw = new ClassWriter(0)
      // The class's own byte size is passed in so that visit can store it as FileMeta on the class
      // vertex.
      val cc = new ClassExtractor(cw, graph, revisionRange, bytes.size)
      // Flags 0 keep debug info; visitLocalVariable only fires when the class file has a local
      // variable table.
      cr.accept(cc, 0)
      acc + bytes.size
    }
    ParseStats(bytecount, 0, 0)
  }

  /**
   * Adds the reverse edge for each outgoing inter-object relation, pointing from the target back
   * to the source.
   */
  override def postprocess(graph: GraphEditor[Any, Any], v: BaseVertex): Unit = {
    // Edges of other kinds, and inter-object relations not listed here, are skipped.
    v.outgoingEdges.values.foreach {
      case edge: InterObjectEdge => edge.relation match {
        case "HAS_SUPER" => graph.addEdge(edge.targetId, InterObjectEdge("HAS_SUB", edge.sourceId))
        case "HAS_TYPE" => graph.addEdge(edge.targetId, InterObjectEdge("TYPE_OF_VARIABLE", edge.sourceId))
        case "ACCESSES" => graph.addEdge(edge.targetId, InterObjectEdge("ACCESSED_BY", edge.sourceId))
        case "CALLS" => graph.addEdge(edge.targetId, InterObjectEdge("CALLED_BY", edge.sourceId))
        case "IMPLEMENTS" => graph.addEdge(edge.targetId, InterObjectEdge("IMPLEMENTED_BY", edge.sourceId))
        case _ =>
      }
      case _ =>
    }
  }
}

/**
 * One instance is made per class file. classPath and methodPath carry context from one ASM
 * callback to the next, and each callback forwards to cv so that the chained writer still receives
 * the class.
 */
class ClassExtractor(cv: ClassVisitor, graph: GraphEditor[Any, Any], revisionRange: RevisionRange, bytecount: Int) extends ClassVisitor(Opcodes.ASM7, cv) {

  /**
   * Empty until visit runs; every field and method id is prefixed with it.
   */
  var classPath: String = ""
  /**
   * Holds the most recently visited method's id.
   */
  var methodPath: String = ""

  /**
   * Only these three flags are recorded. Modifier's bits match the JVM access flags for them.
   */
  private def accessToModifiers(access: Int): List[String] = {
    // For example, an access value with the public, abstract and interface bits set gives
    // List("abstract", "interface", "public"). The order is fixed by these checks.
    val mods = collection.mutable.ListBuffer[String]()
    if (Modifier.isAbstract(access)) mods += "abstract"
    if (Modifier.isInterface(access)) mods += "interface"
    if (Modifier.isPublic(access)) mods += "public"
    mods.toList
  }

  override def visit(version: Int, access: Int, name: String, signature: String, superName: String, interfaces: Array[String]) {
    classPath = name
    val vertex = ObjectVertex("class", classPath, 0, revisionRange, classPath, JavaASMGraph)
    // The fresh vertex's state for this range is read, extended with properties, and stored back
    // under the same key through copy. The same pattern is repeated for every vertex kind below.
    val state = vertex.state.rangeStates(revisionRange)
    val modifiers = accessToModifiers(access)
    vertex.state = vertex.state.copy(
      rangeStates = vertex.state.rangeStates + (revisionRange -> (state
        + TypeLabel(invert = false, "Class")
        + AccessModifiers(invert = false, modifiers)
        + FileMeta(invert = true, bytecount, bytecount)
        + Name(invert = true, name))))
    graph.addVertex(vertex)
    // The class id is its internal name, such as "com/x/Foo", and superName uses the same form, so
    // this edge can meet the superclass's own vertex id.
    graph.addEdge(classPath, InterObjectEdge("HAS_SUPER", superName))
    // Each listed interface produces exactly one edge, and its relation depends only on whether
    // this type carries the interface flag.
    interfaces.foreach {i =>
      // An interface's extended interfaces arrive in this array, so they are stored as supertypes
      // instead of implementations.
      if (modifiers.contains("interface"))
        graph.addEdge(classPath, InterObjectEdge("HAS_SUPER", i))
      else
        graph.addEdge(classPath, InterObjectEdge("IMPLEMENTS", i))
    }
  }

  /**
   * The chained visitor's FieldVisitor is returned unwrapped, so no callbacks inside a field are
   * inspected.
   */
  override def visitField(access: Int, name: String, desc: String, signature: String, value: Object): FieldVisitor = {
    // Example: "com/x/Foo" + "." + "count" + "I" gives "com/x/Foo.countI".
    val fieldPath = classPath + "." + name + desc
    val vertex = ObjectVertex("field", fieldPath, 0, revisionRange, fieldPath, JavaASMGraph)
    val state = vertex.state.rangeStates(revisionRange)
    vertex.state = vertex.state.copy(
      rangeStates = vertex.state.rangeStates + (revisionRange -> (state
        + TypeLabel(invert = false, "Field")
        + Name(invert = true, fieldPath)
        + Literal(invert = true, Map(
        "name" -> name,
        "desc" -> desc)))))
    graph.addVertex(vertex)
    graph.addEdge(classPath, DownwardEdge("HAS_FIELD", fieldPath))
    graph.addEdge(fieldPath, UpwardEdge("BELONGS_TO", classPath))
    // Forwarding keeps the field in the ClassWriter's output.
    cv.visitField(access, name, desc, signature, value)
  }

  override def visitMethod(access: Int, name: String, desc: String, signature: String, exceptions: Array[String]): MethodVisitor = {
    // Adding the descriptor keeps overloads apart, for example "com/x/Foo.run()V" and
    // "com/x/Foo.run(I)V".
    methodPath = classPath + "." + name + desc
    val vertex = ObjectVertex("method", methodPath, 0, revisionRange, methodPath, JavaASMGraph)
    val state = vertex.state.rangeStates(revisionRange)
    vertex.state = vertex.state.copy(
      rangeStates = vertex.state.rangeStates + (revisionRange -> (state
        + TypeLabel(invert = false, "Method")
        + Name(invert = true, methodPath)
        + Literal(invert = true, Map(
        "name" -> name,
        "desc" -> desc)))))
    graph.addVertex(vertex)
    graph.addEdge(classPath, DownwardEdge("HAS_METHOD", methodPath))
    graph.addEdge(methodPath, UpwardEdge("BELONGS_TO", classPath))
    val mv = cv.visitMethod(access, name, desc, signature, exceptions)
    // The extractor keeps its own copy of methodPath, so the next visitMethod changing the field
    // does not affect calls still being recorded.
    new MethodExtractor(mv, graph, methodPath)
  }

  /**
   * As an inner class, it uses the enclosing extractor's revisionRange. Its methodPath parameter
   * hides the outer field.
   */
  class MethodExtractor(mv: MethodVisitor, graph: GraphEditor[Any, Any], methodPath: String) extends MethodVisitor(Opcodes.ASM7, mv) {

    override def visitMethodInsn(opcode: Int, owner: String, name: String, desc: String, itf: Boolean) {
      val targetPath = owner + "." + name + desc
      // skip local closures
      if (""".*/[a-zA-Z0-9]*\$[^\/]*\..*""".r.findFirstIn(targetPath).nonEmpty)
        return

      // Example: "com/x/Foo.run()V->java/io/PrintStream.println(Ljava/lang/String;)V". Repeated
      // calls to one target from the same method share this id.
      val callPath = methodPath + "->" + targetPath
      val vertex = ObjectVertex("methodCall", callPath, 0, revisionRange, callPath, JavaASMGraph)
      val state = vertex.state.rangeStates(revisionRange)
      vertex.state = vertex.state.copy(
        rangeStates = vertex.state.rangeStates + (revisionRange -> (state
          + TypeLabel(invert = false, "MethodCall")
          + Name(invert = true, callPath))))
      // A repeated call reuses the same id, so addVertex and the edges are issued again for that
      // one id.
      graph.addVertex(vertex)
      graph.addEdge(methodPath, DownwardEdge("HAS_CALL", callPath))
      graph.addEdge(callPath, UpwardEdge("BELONGS_TO", methodPath))
      // The target id follows the same owner.name+desc scheme as visitMethod, and postprocess adds
      // CALLED_BY in reverse.
      graph.addEdge(callPath, InterObjectEdge("CALLS", targetPath))
    }

    /**
     * The opcode is ignored, so reads and writes share one vertex. A getfield and a putfield of
     * "com/x/Foo.countI" inside run()V both map to "com/x/Foo.run()V->com/x/Foo.countI". No
     * closure filter is applied here.
     */
    override def visitFieldInsn(opcode: Int, owner: String, name: String, desc: String) {
      val targetPath = owner + "." + name + desc
      val accessPath = methodPath + "->" + targetPath
      val vertex =  ObjectVertex("fieldAccess", accessPath, 0, revisionRange, accessPath, JavaASMGraph)
      val state = vertex.state.rangeStates(revisionRange)
      vertex.state = vertex.state.copy(
        rangeStates = vertex.state.rangeStates + (revisionRange -> (state
          + TypeLabel(invert = false, "FieldAccess")
          + Literal(invert = true, Map(
          "name" -> name,
          "desc" -> desc)))))
      graph.addVertex(vertex)
      graph.addEdge(methodPath, DownwardEdge("HAS_ACCESS", accessPath))
      graph.addEdge(accessPath, UpwardEdge("BELONGS_TO", methodPath))
      // The target matches the id visitField builds from the same owner, name and descriptor, and
      // postprocess adds ACCESSED_BY in reverse.
      graph.addEdge(accessPath, InterObjectEdge("ACCESSES", targetPath))
    }

    override def visitLocalVariable(name: String, desc: String, signature: String, start: Label, end: Label, index: Int) {
      // Skipping the receiver keeps every instance method from getting a variable typed by its own
      // class.
      if (name == "this")
        return

      val variableType = desc match {
        // Object descriptors become internal names, e.g. "Ljava/lang/String;" ->
        // "java/lang/String", to match class vertex ids. Primitives ("I") and arrays ("[I") are
        // kept as they are.
        case d if d.startsWith("L") => d.drop(1).dropRight(1)
        case _ => desc
      }

      // Keyed by method, so each method's locals are its own, e.g. "com/x/Foo.run()V.iI".
      val variablePath = methodPath + "." + name + desc
      val vertex =  ObjectVertex("variable", variablePath, 0, revisionRange, variablePath, JavaASMGraph)
      val state = vertex.state.rangeStates(revisionRange)
      vertex.state = vertex.state.copy(
        rangeStates = vertex.state.rangeStates + (revisionRange -> (state
          + TypeLabel(invert = false, "Variable")
          + Name(invert = true, variablePath)
          + Literal(invert = true, Map(
          "name" -> name,
          "desc" -> desc)))))
      graph.addVertex(vertex)
      graph.addEdge(methodPath, ObjectEdge("HAS_VARIABLE", variablePath))
      graph.addEdge(variablePath, UpwardEdge("BELONGS_TO", methodPath))
      // The target is the converted type, such as "java/lang/String", and postprocess adds
      // TYPE_OF_VARIABLE back from it.
      graph.addEdge(variablePath, InterObjectEdge("HAS_TYPE", variableType))
    }

    /**
     * The base MethodVisitor would pass frames on to mv. This empty override means the chained
     * writer never receives them.
     */
    override def visitFrame(t: Int, nLocal: Int, local: Array[Object], nStack: Int, stack: Array[Object]) = { /* Ignored */ }

  }

}
