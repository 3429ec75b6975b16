/*
 * Counts the packets a node receives. At start, each node sends a packet holding 1, and each
 * receiver adds that count to n in its ChildCount.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}
import ch.uzh.ifi.seal.lisa.core.computation.{AnalysisState, Data, Domain}

import scala.reflect.ClassTag

object ChildCountAnalysis extends Analysis {

  case class ChildCount(persist: Boolean = false, n: Int = 0, counters: Map[ClassTag[_], Int]) extends Data {
    def this() = this(false, 0, Map())
  }

  override def start: Domain => AnalysisState => AnalysisState = { domain => state =>
    state ! new ChildCountPacket(1)
  }

  class ChildCountPacket(val count: Int) extends AnalysisPacket {

    override def collect: Domain => AnalysisState => AnalysisState = { domain => state =>
      // Builds a new record, so only n carries over; counters goes back to empty and persist to
      // false.
      val n = ChildCount(n = state[ChildCount].n + count, counters = Map())
      state + n
    }

  }

}
