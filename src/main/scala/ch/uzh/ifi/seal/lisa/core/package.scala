package ch.uzh.ifi.seal.lisa

import ch.uzh.ifi.seal.lisa.core.computation.AnalysisState

package object core {

  implicit class Condition(val cond: Boolean) extends AnyVal {
    def ifTrue(a: => AnalysisState): IfTrue = new IfTrue(cond, a)
  }

  class IfTrue(cond: Boolean, a: => AnalysisState) {
    def ifFalse(b: => AnalysisState): AnalysisState = if (cond) a else b
  }

  /**
   * Without ifFalse, a false condition leaves the vertex's state as it was.
   */
  implicit def ifTrueAlone(i: IfTrue): AnalysisState = i.ifFalse(AnalysisState.unchanged)

}
