package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.Data
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}

import scala.math.max

/** The deepest nesting of branches in each method. */
object ControlNestingAnalysis extends Analysis {

  case class ControlNesting(persist: Boolean, n: Int) extends Data {
    def this() = this(false, 0)
  }

  override def start = implicit domain => state =>
    if (state is 'method) state + ControlNesting(true, state[ControlNesting].n)
    else if (state is 'branch) state ! new ControlNestingPacket(1)
    else state

  // each branch on the way up adds a level, the nearest method keeps the deepest
  class ControlNestingPacket(depth: Int) extends AnalysisPacket {
    override def collect = implicit domain => state =>
      if (state is 'method) state + ControlNesting(true, max(depth, state[ControlNesting].n))
      else if (state is 'branch) state ! new ControlNestingPacket(depth + 1)
      else state ! this
  }

}
