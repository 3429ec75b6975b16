/*
 * Reads ChildCount. leaf tests for a count of zero. allChildren keeps a tally for each Data type
 * in counters to tell when all expected reports are in.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.{AnalysisState, Data}
import ch.uzh.ifi.seal.lisa.module.analysis.ChildCountAnalysis.ChildCount

import scala.reflect.classTag
import scala.reflect.ClassTag

trait ChildCountHelper {

  def leaf(state: AnalysisState) = state[ChildCount].n == 0

  // Yields `incomplete` until every child has reported for D, then `complete`
  def allChildren[D <: Data : ClassTag](input: AnalysisState)(incomplete: => AnalysisState, complete: => AnalysisState): AnalysisState = {
    val id = classTag[D]
    val c = input[ChildCount]
    val ac = c.counters.getOrElse(id, 0) + 1

    // Only the chosen by-name branch is evaluated. With n = 3, the first two calls give incomplete
    // (tallies 1 and 2) and the third gives complete.
    val state = if (ac < c.n) incomplete else complete
    state + c.copy(counters = c.counters + (id -> ac))
  }

}
