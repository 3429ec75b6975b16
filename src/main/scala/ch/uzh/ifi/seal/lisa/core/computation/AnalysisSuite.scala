package ch.uzh.ifi.seal.lisa.core.computation

import ch.uzh.ifi.seal.lisa.core.public_.Analysis

/**
 * Analyses run phase after phase; a phase sees all that the earlier ones stored.
 */
trait AnalysisSuite {
  val phases: List[List[Analysis]]
}
