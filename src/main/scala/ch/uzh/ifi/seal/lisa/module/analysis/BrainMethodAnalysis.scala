/*
 * Flags method vertices as brain methods by reading four metrics that other analyses stored in the
 * state and checking each against BrainMethodThresholds; all other vertices pass through
 * unchanged.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core._
import ch.uzh.ifi.seal.lisa.core.computation._
import ch.uzh.ifi.seal.lisa.core.public_._
import ch.uzh.ifi.seal.lisa.module.mapping.BrainMethodThresholds

object BrainMethodAnalysis extends Analysis {
  case class BrainMethod(persist: Boolean, b: Boolean) extends Data {
    def this() = this(false, false)
  }

  /**
   * Flags a method as a brain method when it exceeds every threshold.
   */
  override def start = domain => state =>
    if (!state.is('method)(domain)) state
    else {
      val mcc = state[MccAnalysis.Mcc].n
      val vertexCount = state[VertexCountAnalysis.VertexCount].n
      val controlNesting = state[ControlNestingAnalysis.ControlNesting].n
      val variableCount = state[VariableCountAnalysis.VariableCount].n
      // Density of decisions per vertex, computed in floating point: for example, an mcc of 12
      // over 40 vertices gives 0.3.
      val mccPerVertex = mcc.toDouble / vertexCount.toDouble

      // Every comparison is strict, so a metric exactly equal to its threshold does not qualify.
      val b = vertexCount > BrainMethodThresholds.vertexCount &&
              mccPerVertex > BrainMethodThresholds.mccPerVertex &&
              controlNesting > BrainMethodThresholds.controlNesting &&
              variableCount > BrainMethodThresholds.variableCount

      state + BrainMethod(true, b)
    }
}
