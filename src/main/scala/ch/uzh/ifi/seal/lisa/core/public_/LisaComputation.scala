package ch.uzh.ifi.seal.lisa.core.public_

import akka.actor.ActorSystem
import ch.uzh.ifi.seal.lisa.core.computation.{BaseVertex, VertexState}
import com.signalcollect._
import com.signalcollect.configuration.Akka
import com.signalcollect.factory.messagebus.AkkaMessageBusFactory
import com.signalcollect.interfaces._

/**
 * Analyses every revision of a repository in one graph: parses each revision whole, postprocesses,
 * runs the phases of analyses and lists what they persisted.
 */
class LisaComputation(val sources: GitSource, parsers: List[Parser], phases: List[List[Analysis]]) {

  private val system = ActorSystem("SignalCollect", Akka.config(serializeMessages = None, loggingLevel = None,
    kryoRegistrations = new GraphBuilder[Any, Any]().config.kryoRegistrations, kryoInitializer = None, port = Some(0)))

  val graph: Graph[Any, Any] = new GraphBuilder[Any, Any]()
    .withActorSystem(system)
    .withMessageBusFactory(new AkkaMessageBusFactory[Any, Any])
    .withExistingVertexHandlerFactory(LisaComputation.MergeRanges)
    .withUndeliverableSignalHandlerFactory(LisaComputation.DropSignal)
    .withEdgeAddedToNonExistentVertexHandlerFactory(LisaComputation.DropEdge)
    .build

  def execute(): Unit = {
    sources.read(parsers.flatMap(_.suffixes)).values.foreach { case (revision, _) =>
      parsers.foreach(p => p.parse(sources.files(revision, p.suffixes), graph, revision))
    }
    graph.awaitIdle()
    parsers.foreach { p =>
      graph.foreachVertexWithGraphEditor(g => {
        case v: BaseVertex if v.domain == p.domain => p.postprocess(g, v)
        case _ =>
      })
      graph.awaitIdle()
    }
    phases.foreach { phase =>
      phase.foreach(a => graph.foreachVertex { case v: BaseVertex => v.update(a.start); case _ => })
      graph.foreachVertexWithGraphEditor(g => { case v: BaseVertex => v.flush(g); case _ => })
      graph.awaitIdle()
    }
  }

  /**
   * Each persisted field as `vertex id;start n;end n;Data name;field;value`.
   */
  def persisted: List[String] = {
    val rows = graph.mapReduce[BaseVertex, List[(String, Int, Int, String, String, String)]](v =>
      for ((range, s) <- v.state.rangeStates.toList; d <- s.data.values.toList; (field, value) <- d.persisted)
        yield (v.id, range.start.n, range.end.n, d.getClass.getSimpleName, field, String.valueOf(value)),
      _ ++ _, Nil)
    rows.sorted.map(_.productIterator.mkString(";"))
  }

  def shutdown(): Unit = {
    graph.shutdown()
    system.terminate()
  }

}

object LisaComputation {

  /** A vertex added again under its id adds its range states to the one that is there. */
  object MergeRanges extends ExistingVertexHandlerFactory[Any, Any] {
    def createInstance = new ExistingVertexHandler[Any, Any] {
      def mergeVertices(existing: Vertex[Any, _, Any, Any], added: Vertex[Any, _, Any, Any], g: GraphEditor[Any, Any]) =
        (existing, added) match {
          case (e: BaseVertex, a: BaseVertex) =>
            e.state = VertexState(e.state.rangeStates ++ a.state.rangeStates)
          case _ =>
        }
    }
  }

  /** A packet to a vertex that doesn't exist, such as a JDK class, is dropped. */
  object DropSignal extends UndeliverableSignalHandlerFactory[Any, Any] {
    def createInstance = new UndeliverableSignalHandler[Any, Any] {
      def vertexForSignalNotFound(s: Any, id: Any, sourceId: Option[Any], g: GraphEditor[Any, Any]) = {}
    }
  }

  /** An edge from a vertex that doesn't exist, such as a JDK class, is dropped. */
  object DropEdge extends EdgeAddedToNonExistentVertexHandlerFactory[Any, Any] {
    def createInstance = new EdgeAddedToNonExistentVertexHandler[Any, Any] {
      def handleImpossibleEdgeAddition(e: Edge[Any], id: Any, g: GraphEditor[Any, Any]) = None
    }
  }

}
