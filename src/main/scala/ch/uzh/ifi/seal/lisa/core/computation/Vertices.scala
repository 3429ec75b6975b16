package ch.uzh.ifi.seal.lisa.core.computation

import ch.uzh.ifi.seal.lisa.core.public_.AnalysisPacket
import com.signalcollect.{DataGraphVertex, GraphEditor}

/**
 * A packet on its way, with the revision range of the state that queued it.
 */
case class RangePacket(range: RevisionRange, packet: AnalysisPacket)

/**
 * A vertex with one analysis state per revision range. Packets are collected as they arrive, by
 * the state of their own range, and what that state queues up is sent on at once.
 */
abstract class BaseVertex(id: String, initial: VertexState) extends DataGraphVertex[String, VertexState](id, initial) {

  def domain: Domain

  def collect: VertexState = state

  /**
   * Applies f to every range state; what the states queue up waits for `flush`.
   */
  def update(f: Domain => AnalysisState => AnalysisState): Unit = {
    state = state.copy(rangeStates = state.rangeStates.map { case (range, s) => range -> applied(f, s) })
  }

  def flush(graph: GraphEditor[Any, Any]): Unit = state.rangeStates.foreach { case (range, s) => settle(graph, range, s) }

  private def applied(f: Domain => AnalysisState => AnalysisState, s: AnalysisState): AnalysisState = {
    val next = f(domain)(s)
    if (next eq AnalysisState.unchanged) s else next
  }

  /**
   * Sends what the state of the range queued up and keeps the state without it.
   */
  private def settle(graph: GraphEditor[Any, Any], range: RevisionRange, s: AnalysisState): Unit = {
    for ((packet, along) <- s.outbox; edge <- outgoingEdges.values) edge match {
      case e: BaseEdge[Any] @unchecked if along(e) => graph.sendSignal(RangePacket(range, packet), e.targetId)
      case _ =>
    }
    state = state.copy(rangeStates = state.rangeStates + (range -> s.copy(outbox = Nil)))
  }

  override def deliverSignalWithoutSourceId(signal: Any, graph: GraphEditor[Any, Any]): Boolean = {
    signal match {
      case RangePacket(range, packet) =>
        state.rangeStates.get(range).foreach(s => settle(graph, range, applied(packet.collect, s)))
      case _ =>
    }
    false
  }

  override def deliverSignalWithSourceId(signal: Any, sourceId: Any, graph: GraphEditor[Any, Any]): Boolean =
    deliverSignalWithoutSourceId(signal, graph)

}

/**
 * A vertex of a parsed object: a class, a method, a node of a parse tree …, made with its state in
 * one revision range.
 */
case class ObjectVertex(kind: String, override val id: String, line: Int, range: RevisionRange, path: String,
                        domain: Domain)
  extends BaseVertex(id, VertexState(Map(range -> AnalysisState())))
