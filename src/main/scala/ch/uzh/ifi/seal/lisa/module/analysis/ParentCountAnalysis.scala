/*
 * Each state sends a count of 1 along every downward edge, and a receiver adds it to n without
 * forwarding it, so only vertices one step below are reached.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.{AnalysisState, Data, Domain}
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}

import scala.reflect.ClassTag

object ParentCountAnalysis extends Analysis {

  case class ParentCount(persist: Boolean = false, n: Int = 0, counters: Map[ClassTag[_], Int]) extends Data {
    def this() = this(false, 0, Map())
  }

  override def start: Domain => AnalysisState => AnalysisState = { domain => state =>
    // Every packet carries 1 down, so the receiver's n equals the number of its parents.
    state ↓ new ParentCountPacket(1)
  }

  class ParentCountPacket(val count: Int) extends AnalysisPacket {

    override def collect: Domain => AnalysisState => AnalysisState = { domain => state =>
      // Each packet also resets counters to an empty map.
      state + ParentCount(n = state[ParentCount].n + count, counters = Map())
    }

  }

}
