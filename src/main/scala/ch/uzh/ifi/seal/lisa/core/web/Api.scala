package ch.uzh.ifi.seal.lisa.core.web

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import ch.uzh.ifi.seal.lisa.core.computation.{ BaseEdge, ObjectVertex, RevisionRange }
import ch.uzh.ifi.seal.lisa.core.public_.LisaComputation
import ch.uzh.ifi.seal.lisa.module.analysis.CouplingBetweenObjectClassesAnalysis.CKCBO
import ch.uzh.ifi.seal.lisa.module.analysis.DepthOfInheritanceTreeAnalysis.CKDIT
import ch.uzh.ifi.seal.lisa.module.analysis.LackOfCohesionInMethodsAnalysis.CKLCOM
import ch.uzh.ifi.seal.lisa.module.analysis.NameAnalysis.Name
import ch.uzh.ifi.seal.lisa.module.analysis.NumberOfChildrenAnalysis.CKNOC
import ch.uzh.ifi.seal.lisa.module.analysis.ResponseForClassAnalysis.CKRFC
import ch.uzh.ifi.seal.lisa.module.analysis.VertexCountAnalysis.VertexCount
import ch.uzh.ifi.seal.lisa.module.analysis.WeightedMethodCountAnalysis.CKWMC
import ch.uzh.ifi.seal.lisa.module.analysis._
import com.signalcollect._
import com.signalcollect.interfaces.ModularAggregationOperation
import spray.json._

class Api(c: LisaComputation) {

  //	cache for HTTP data
  var cached: JsValue = JsNull

  val dateFormatter = DateTimeFormatter.ISO_DATE_TIME

  /**
    * Public dispatch method
    *
    * @param uri Request URI
    * @return JSON data response
    */
  def dispatch(uri: String): JsValue = {
    uri match {
      // The first request builds the graph JSON and stores it, and later requests return that
      // stored value without rebuilding it.
      case "graph.json" => if (cached == JsNull) {
        cached = graph()
        cached
      } else cached
      case _ => JsNull
    }
  }

  /**
    * Graph JSON data
    */
  def graph(): JsValue = {

    val revisions = revisionData()

    val classes = c.graph.aggregate(new ObjectAggregator("class"))
    val classIds = classes.map(_.id)

    val inheritanceEdgeData = edgeData(classes, classIds, "HAS_SUPER")
    val implementsEdgeData = edgeData(classes, classIds, "IMPLEMENTS")

    val methods = c.graph.aggregate(new ObjectAggregator("method"))
    val methodIds = methods.map(_.id)

    val methodToClass = edges(classes, methodIds, "HAS_METHOD")

    val classNodeData = classData(classes, methods, methodToClass)

    val methodCallsAll = c.graph.aggregate(new ObjectAggregator("methodCall"))
    val methodCallIds = methodCallsAll.map(_.id)
    // keep only the method calls that have both a callee and a caller
    val methodCallToCalleeAll = edges(methods, methodCallIds, "CALLED_BY")
    val methodCallToCallerAll = edges(methods, methodCallIds, "HAS_CALL")

    // Only calls that appear in both the callee and caller maps are kept, so the .get lookups on
    // those two maps below cannot fail.
    val validEdges = methodCallToCalleeAll.keys.toSet.intersect(methodCallToCallerAll.keys.toSet)
    val methodCalls = methodCallsAll.filter(o => validEdges.contains(o.id))
    val methodCallToCallee = methodCallToCalleeAll.filterKeys(id => validEdges.contains(id))
    val methodCallToCaller = methodCallToCallerAll.filterKeys(id => validEdges.contains(id))

    // Prepending in foldLeft makes the output run in the reverse order of methodCalls.
    val methodCallData = JsArray(methodCalls.foldLeft(List.empty[JsValue])((acc, call) => {
      val m1 = methodCallToCaller.get(call.id).get
      val c1 = methodToClass.get(m1).get
      val m2 = methodCallToCallee.get(call.id).get
      val c2 = methodToClass.get(m2).get
      JsObject(
        "m1" -> JsString(m1),
        "c1" -> JsString(c1),
        "m2" -> JsString(m2),
        "c2" -> JsString(c2)
      ) :: acc
    }))

    JsObject(
      "classes" -> classNodeData,
      "revisions" -> revisions,
      "inheritance" -> inheritanceEdgeData,
      "implements" -> implementsEdgeData,
      "calls" -> methodCallData
    )
  }

  /**
    * Revision information
    *
    * @return JSON array with revision metadata
    */
  private def revisionData(): JsValue = JsArray(c.sources.getRevisionFiles.get.map {
    // The integer key i becomes "n", and authorDate is converted to UTC so that it is written with
    // a "Z" offset. getRevisionFiles.get throws if no revision files are present.
    case (i, (r, _)) =>
      JsObject(
        "n" -> JsNumber(i),
        "subject" -> JsString(r.subject),
        "message" -> JsString(r.message),
        "authorDate" -> JsString(r.authorDate.toInstant().atOffset(ZoneOffset.UTC).format(dateFormatter)),
        "authorName" -> JsString(r.authorName),
        "authorEmail" -> JsString(r.authorEmail),
        "rev" -> JsString(r.rev)
      )
  }.toList)

  /**
    * Create data for class nodes
    *
    * @param classes       class nodes
    * @param methods       method nodes
    * @param methodToClass map of method IDs to their respective class
    * @return JSON array containing class information & metrics
    */
  private def classData(classes: List[ObjectVertex], methods: List[ObjectVertex], methodToClass: Map[String, String]): JsValue = {
    JsArray(classes.map { c =>

      // Name and access come from the first entry of rangeStates, so a vertex with no range states
      // throws here.
      val name = JsString(c.state.rangeStates.head._2[Name].name)
      val access = JsArray(c.state.rangeStates.head._2[AccessModifiers].modifiers.map(JsString(_)))

      // State in revision ranges
      val rangeStates = JsArray(c.state.revisionRanges.values.map { r: RevisionRange =>

        // This assumes every revision range has a state entry, otherwise .get throws.
        val state = c.state.rangeStates.get(r).get
        JsObject(
          "start" -> JsNumber(r.start.n),
          "end" -> JsNumber(r.end.n),
          "rev" -> JsString(r.start.rev),
          "metrics" -> JsObject(
            "size" -> JsNumber(state[VertexCount].n),
            "CKWMC" -> JsNumber(state[CKWMC].n),
            "CKDIT" -> JsNumber(state[CKDIT].n),
            "CKNOC" -> JsNumber(state[CKNOC].n),
            "CKCBO" -> JsNumber(state[CKCBO].efferentCoupledClasses.size),
            "CKRFC" -> JsNumber(state[CKRFC].responseSet.size),
            "CKLCOM" -> JsNumber(state[CKLCOM].n)
          )
        )
      }.toList)

      // For each class, this scans the full method list and keeps the methods whose mapped class
      // id equals this class's id.
      val classMethods = methodData(methods.filter(method => methodToClass.get(method.id).contains(c.id)), name)
      JsObject(
        "name" -> name,
        "access" -> access,
        "id" -> JsString(c.id),
        "ranges" -> rangeStates,
        "methods" -> classMethods
      )
    })
  }

  /**
    * Create data for method nodes
    *
    * @param nodes method nodes
    * @param owner name of the owning class
    * @return JSON array containing method information & metrics
    */
  private def methodData(nodes: List[ObjectVertex], owner: JsString): JsValue = {
    JsArray(nodes.map { c =>

      val name = JsString(c.state.rangeStates.head._2[Name].name)

      // State in revision ranges
      val rangeStates = JsArray(c.state.revisionRanges.values.map { r: RevisionRange =>

        val state = c.state.rangeStates.get(r).get
        JsObject(
          "start" -> JsNumber(r.start.n),
          "end" -> JsNumber(r.end.n),
          "rev" -> JsString(r.start.rev),
          "metrics" -> JsObject(
            "size" -> JsNumber(state[VertexCount].n)
          )
        )
      }.toList)

      JsObject(
        "name" -> name,
        "id" -> JsString(c.id),
        "owner" -> owner,
        "ranges" -> rangeStates
      )
    })
  }

  /**
    * Create a JSON list of edges matching some criteria
    *
    * @param nodes    list of nodes
    * @param ids      list of IDs to match the edges' target against
    * @param relation relation type to match
    * @return JSON array with edge data
    */
  private def edgeData(nodes: List[ObjectVertex], ids: List[String], relation: String): JsValue = {
    // Each matching edge is prepended, so the result lists nodes in reverse order.
    JsArray(nodes.foldLeft(List.empty[JsValue])((acc, node) => {
      node.edges.foldLeft(acc)((acc, e) =>
        e match {
          // Because of erasure, the [Any] type argument is not checked, so any BaseEdge passes the
          // type test. The edge is kept only if its target is in ids and its relation matches.
          case e: BaseEdge[Any] if ids.contains(e.targetId.toString) && e.relation == relation =>
            JsObject(
              "source" -> JsString(node.id),
              "target" -> JsString(e.targetId.toString),
              "relation" -> JsString(relation)
            ) :: acc
          case _ => acc
        }
      )
    }))
  }

  /**
    * Create a Map of edges matching some criteria
    *
    * @param nodes    list of nodes
    * @param ids      list of IDs to match the edges' target against
    * @param relation relation type to match
    * @return Map from edge target -> source
    */
  private def edges(nodes: List[ObjectVertex], ids: List[String], relation: String) = {
    // The map is keyed by edge target. For example, HAS_METHOD gives method id -> class id,
    // CALLED_BY gives call id -> callee method id, and HAS_CALL gives call id -> caller method id.
    // If several nodes point at the same target, the node folded last overwrites the earlier ones.
    nodes.foldLeft(Map.empty[String, String])((acc, node) => {
      node.edges.foldLeft(acc)((acc, e) =>
        e match {
          case e: BaseEdge[Any] if ids.contains(e.targetId.toString) && e.relation == relation =>
            //								target -> source
            acc + (e.targetId.toString -> node.id)
          case _ => acc
        }
      )
    })
  }
}

/**
 * This collects every ObjectVertex whose kind equals the given string into one list.
 */
class ObjectAggregator(kind: String) extends ModularAggregationOperation[List[ObjectVertex]] {
  val neutralElement: List[Nothing] = Nil

  /**
   * Partial lists are concatenated, and vertices of other kinds add the empty neutral element.
   */
  def aggregate(a: List[ObjectVertex], b: List[ObjectVertex]): List[ObjectVertex] = a ++ b

  def extract(x: Vertex[_, _, _, _]): List[ObjectVertex] = x match {
    case v: ObjectVertex if v.kind == kind => List(v)
    case _                                 => neutralElement
  }
}
