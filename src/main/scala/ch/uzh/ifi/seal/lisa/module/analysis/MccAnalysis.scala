package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.Data
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}

/** McCabe's cyclomatic complexity of each method: 1 plus its branches. */
object MccAnalysis extends Analysis {

  case class Mcc(persist: Boolean, n: Int) extends Data {
    def this() = this(false, 0)
  }

  override def start = implicit domain => state =>
    if (state is 'method) state + Mcc(true, state[Mcc].n + 1)
    else if (state is 'branch) state ! new MccPacket
    else state

  // a branch counts for the nearest method above it
  class MccPacket extends AnalysisPacket {
    override def collect = implicit domain => state =>
      if (state is 'method) state + Mcc(true, state[Mcc].n + 1)
      else state ! this
  }

}
