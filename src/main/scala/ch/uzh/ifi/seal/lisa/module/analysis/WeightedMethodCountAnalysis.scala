/*
 * Counts methods per class: each method vertex emits a packet carrying one, and the packet is
 * passed on until it reaches a class vertex, where its count is added to that class's CKWMC total.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.Data
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}

// Analysis
// ==========================================================

/** Weighted Method Count. */
object WeightedMethodCountAnalysis extends Analysis {

  override def start = domain => state => {
    if (state.is('method)(domain)) {
      // Each method contributes exactly one, so the class total is a plain method count.
      state ! new CKWMCPacket(1)
    } else {
      state
    }
  }

  // Data
  // ==========================================================

  case class CKWMC(persist: Boolean, n: Int) extends Data {
    def this() = this(false, 0)
  }

  // Packets
  // ==========================================================

  class CKWMCPacket(val count: Int) extends AnalysisPacket {
    override def collect = domain => state => {
      if (state.is('class)(domain)) {
        // Accumulates rather than overwrites, so three arriving packets take n from 0 to 3.
        val n = CKWMC(true, state.apply[CKWMC].n + count)
        state + n
      } else {
        // Non-class vertices pass this packet on unchanged.
        state ! this
      }
    }
  }

}
