package ch.uzh.ifi.seal.lisa.core.computation

import java.util.Date

import scala.collection.immutable.SortedMap

case class Revision(n: Int, rev: String, subject: String, message: String, authorDate: Date,
                    authorName: String, authorEmail: String)

case class RevisionRange(start: Revision, end: Revision)

/**
 * A vertex's states, one per revision range in which it exists.
 */
case class VertexState(rangeStates: Map[RevisionRange, AnalysisState]) {

  def revisionRanges: SortedMap[Int, RevisionRange] = SortedMap(rangeStates.keys.map(r => r.start.n -> r).toSeq: _*)

}
