/*
 * Counts methods per class, file or interface: each method vertex emits a packet carrying one, and
 * collect adds a packet's count to the MethodCount of the container that receives it, while other
 * vertices forward it unchanged.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.{AnalysisState, Data, Domain}
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}

object MethodCountAnalysis extends Analysis {
  case class MethodCount(persist: Boolean, n: Int) extends Data {
    def this() = this(false, 0) }

  override def start: Domain => (AnalysisState => AnalysisState) = { implicit domain =>
    state => state.is('method) match {
      case true => state ! new MethodCountPacket(1)
      case false => state
    }
  }

  class MethodCountPacket(val count: Int) extends AnalysisPacket {

    // Containers add the count to their total; every other vertex passes the packet on
    override def collect: Domain => (AnalysisState => AnalysisState) = { implicit domain =>
      state => state.is('class, 'file, 'interface) match {
        case true =>
          // Adds to the stored total and sets persist to true, so a class that receives three
          // packets ends with n = 3.
          val n = MethodCount(persist = true, state[MethodCount].n + count)
          state + n
        case false => state ! this
      }
    }
  }
}
