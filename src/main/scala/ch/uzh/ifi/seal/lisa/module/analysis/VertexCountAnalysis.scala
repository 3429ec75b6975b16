/*
 * Counts each vertex's subtree: start sets n to 1 before any packet is delivered, and every packet
 * adds one at each vertex above, so a node with two leaf children ends at 3.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.Data
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}

object VertexCountAnalysis extends Analysis {

  case class VertexCount(persist: Boolean, n: Int) extends Data {
    def this() = this(false, 0)
  }

  // every vertex counts itself and tells all the vertices above it
  override def start = domain => state => state + VertexCount(true, 1) ! new VertexCountPacket

  class VertexCountPacket extends AnalysisPacket {
    override def collect = domain => state => state + VertexCount(true, state[VertexCount].n + 1) ! this
  }

}
