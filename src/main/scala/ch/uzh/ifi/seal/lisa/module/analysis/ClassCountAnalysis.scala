/*
 * Counts classes per file: each node marked as a class emits a packet of 1, and file nodes add
 * each arriving packet's count to a persisted ClassCount.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation._
import ch.uzh.ifi.seal.lisa.core.public_._

object ClassCountAnalysis extends Analysis {

  override def start: Domain => AnalysisState => AnalysisState = domain =>
    state => {
      if (state.is('class)(domain)) {
        state ! new ClassCountPacket(1)
      } else {
        state
      }
    }

  case class ClassCount(persist: Boolean, n: Int) extends Data {
    def this() = this(false, 0)
  }

  class ClassCountPacket(val count: Int) extends AnalysisPacket {
    override def collect: Domain => AnalysisState => AnalysisState = domain =>
      state => {

        if (state.is('file)(domain)) {
          // Each arriving packet raises n by its count, so three class packets add 3; the packet
          // is still passed on afterwards.
          val n = ClassCount(true, state[ClassCount].n + count)
          state + n ! this
        } else {
          state ! this
        }
      }
  }
}
