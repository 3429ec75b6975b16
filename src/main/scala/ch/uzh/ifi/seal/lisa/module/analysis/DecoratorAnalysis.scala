/*
 * Counts decorators: each decorator vertex sends one packet along upward edges, and every method,
 * class or file it passes, at any depth, adds one to its count and sends it on.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.Data
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}

/** The decorators applied within each method, class and file. */
object DecoratorAnalysis extends Analysis {

  case class Decorators(persist: Boolean, n: Int) extends Data {
    def this() = this(false, 0)
  }

  override def start = implicit domain => state =>
    if (state is 'decorator) state ! new DecoratorsPacket
    else state

  class DecoratorsPacket extends AnalysisPacket {
    override def collect = implicit domain => state =>
      if (state.is('method, 'class, 'file)) state + Decorators(true, state[Decorators].n + 1) ! this
      else state ! this
  }

}
