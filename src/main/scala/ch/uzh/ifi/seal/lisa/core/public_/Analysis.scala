package ch.uzh.ifi.seal.lisa.core.public_

import ch.uzh.ifi.seal.lisa.core.computation.{AnalysisState, Domain}

/**
 * An analysis starts at every state of every vertex; the packets it queues travel along edges.
 */
trait Analysis {
  def start: Domain => AnalysisState => AnalysisState
}

trait AnalysisPacket {
  def collect: Domain => AnalysisState => AnalysisState
}
