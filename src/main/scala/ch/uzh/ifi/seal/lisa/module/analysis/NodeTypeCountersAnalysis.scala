/*
 * Counts 'idiomatic node types bottom-up through the tree. start sends a packet from each leaf,
 * and collect merges each received packet into the node's stored counters. Through allChildren,
 * collect either just stores that merge or adds the node's own type, sets persist, stores the
 * result and sends it on.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.{AnalysisState, Data, Domain}
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}

object NodeTypeCountersAnalysis extends Analysis with ChildCountHelper {
  case class NodeTypeCounters(persist: Boolean, counters: Map[String, Int]) extends Data {
    def this() = this(false, Map())
  }

  class NodeTypeCountersPacket(val d: NodeTypeCounters) extends AnalysisPacket {

    /**
     * Sums counts per key: a={x:1}, b={x:2,y:1} gives {x:3,y:1}. Keys found only in b keep b's
     * value.
     */
    private def mergeMaps(a: Map[String, Int], b: Map[String, Int]): Map[String, Int] = {
      (a ++ b) map { case (k, v) =>
        if (a.contains(k)) {
          k -> (a(k) + b.getOrElse(k, 0))
        } else {
          k -> v
        }
      }
    }

    override def collect: (Domain) => (AnalysisState) => AnalysisState = implicit domain => implicit state => {
      val old = state[NodeTypeCounters]
      val update = old.copy(counters = mergeMaps(old.counters, d.counters))

      allChildren[NodeTypeCounters](state)(
        state + update,
        {
          // Persist only on class, method or file nodes that have at least one count.
          val persist = state.is('class, 'method, 'file) && update.counters.size > 0
          val counters = state.among('idiomatic) match {
            // The node's own 'idiomatic type adds one to its entry, as a leaf does in start.
            case Some(nodeType) => update.copy(counters = update.counters + (nodeType -> (update.counters.getOrElse(nodeType, 0) + 1)))
            case _ => update
          }
          val finalized = counters.copy(persist = persist)
          (state + finalized) ! new NodeTypeCountersPacket(finalized)
        }
      )
    }
  }

  override def start: (Domain) => (AnalysisState) => AnalysisState = implicit domain => implicit state => {
    if (leaf(state)) {
      state.among('idiomatic) match {
        case Some(nodeType) => state ! new NodeTypeCountersPacket(NodeTypeCounters(persist = false, Map(nodeType -> 1)))
        // A leaf without an 'idiomatic type forwards its stored counters instead.
        case _ => state ! new NodeTypeCountersPacket(state[NodeTypeCounters])
      }
    } else {
      // Inner nodes send nothing here and report only from collect.
      state
    }
  }

}
