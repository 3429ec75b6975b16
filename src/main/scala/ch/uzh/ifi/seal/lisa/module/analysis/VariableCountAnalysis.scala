package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.{AnalysisState, Data, Domain}
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}

object VariableCountAnalysis extends Analysis {

  /**
    * The data to be computed.
    *
    * @param persist Whether the state shall be kept for following packets.
    * @param n       Number of variables
    */
  case class VariableCount(persist: Boolean, n: Int) extends Data {
    def this() = this(false, 0)
  }

  override def start: Domain => AnalysisState => AnalysisState = { implicit domain =>
    implicit state =>

    // send a packet if we found a variable, field or parameter
    if (state is('variable, 'field, 'parameter)) {
      // Each variable, field or parameter sends one packet worth 1, counted only where it reaches
      // a class, file, interface or method.
      state ! new VariableCountPacket(1)
    } else state
  }

  /**
    * The packet automatically spawned if the analysis reaches a variable, field or parameter.
    * It is initialized with a count of 1.
    *
    * When it reaches a class, file, interface or method, it adds its count to the state's information
    * and travels on.
    *
    * @param count The available count per node. Initialize with 1, in order to count up with each new element.
    */
  class VariableCountPacket(val count: Int) extends AnalysisPacket {
    override def collect: Domain => AnalysisState => AnalysisState = { implicit domain =>
      implicit state =>

      // Here we just collect the count.
      if (state is('class, 'file, 'interface, 'method)) {
        // Persisted so later packets add to this sum; a node holding 2 reached by a packet of
        // count 1 ends with 3. The packet travels on either way.
        val n = VariableCount(persist = true, state[VariableCount].n + count)
        (state + n) ! this
      } else state ! this
    }
  }
}
