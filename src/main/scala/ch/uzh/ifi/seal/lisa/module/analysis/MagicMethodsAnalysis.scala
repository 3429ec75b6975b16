/*
 * Counts methods named like __init__ in each class and file above them: such a method sends a
 * packet upward, and each class or file it passes adds one.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.{Data, Literal}
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}

/** Methods named like `__init__`, counted per class and file. */
object MagicMethodsAnalysis extends Analysis {

  case class MagicMethods(persist: Boolean, n: Int) extends Data {
    def this() = this(false, 0)
  }

  override def start = implicit domain => state =>
    // matches needs the whole name to fit, so __init__ counts and __init does not.
    if ((state is 'method) && state[Literal].map.get("str").exists(_.matches("__\\w+__"))) state ! new MagicMethodsPacket
    else state

  class MagicMethodsPacket extends AnalysisPacket {
    override def collect = implicit domain => state =>
      if (state.is('class, 'file)) state + MagicMethods(true, state[MagicMethods].n + 1) ! this
      else state ! this
  }

}
