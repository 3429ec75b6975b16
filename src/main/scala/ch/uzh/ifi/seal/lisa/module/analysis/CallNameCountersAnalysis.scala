/*
 * Counts calls by name: a call vertex with a str literal sends the name along upward edges, and
 * each method, class or file on the way adds one for it and passes it on.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.{Data, Literal}
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}

/** Calls by called name, counted per method, class and file. */
object CallNameCountersAnalysis extends Analysis {

  case class CallNameCounters(persist: Boolean, counters: Map[String, Int]) extends Data {
    def this() = this(false, Map())
  }

  override def start = implicit domain => state =>
    if (state is 'call) state[Literal].map.get("str") match {
      case Some(name) => state ! new CallNameCountersPacket(name)
      // A call without a name leaves its state as it was.
      case None => state
    }
    else state

  class CallNameCountersPacket(name: String) extends AnalysisPacket {
    override def collect = implicit domain => state =>
      if (state.is('method, 'class, 'file)) {
        val counters = state[CallNameCounters].counters
        state + CallNameCounters(true, counters + (name -> (counters.getOrElse(name, 0) + 1))) ! this
      } else state ! this
  }

}
