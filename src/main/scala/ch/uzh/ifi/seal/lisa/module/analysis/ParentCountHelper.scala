package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.AnalysisState
import ch.uzh.ifi.seal.lisa.core.computation.Data

import scala.reflect.ClassTag
import scala.reflect.classTag

import ParentCountAnalysis._

trait ParentCountHelper {

  /**
   * A node with zero parents is the root.
   */
  def root(state: AnalysisState): Boolean = state[ParentCount].n == 0

  // Counts one more parent reporting for D and continues with complete once all n parents have reported.
  def allParents[D <: Data : ClassTag](input: AnalysisState)(incomplete: => AnalysisState, complete: => AnalysisState): AnalysisState = {
    val id = classTag[D]
    val c = input[ParentCount]
    val ac = c.counters.getOrElse(id, 0) + 1
    // Example with n = 2: the first report gives ac = 1 and runs incomplete, the second gives 2
    // and runs complete.
    val state = if (ac < c.n) incomplete else complete
    state + c.copy(counters = c.counters + (id -> ac))
  }

}
