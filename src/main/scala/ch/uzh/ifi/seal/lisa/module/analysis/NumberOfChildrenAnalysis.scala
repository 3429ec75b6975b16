/*
 * Counts a class's direct subclasses: each class sends one packet along its HAS_SUPER edges, and a
 * receiving class adds one without passing it on, so subclasses of subclasses are not counted.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.Data
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}

object NumberOfChildrenAnalysis extends Analysis {

  case class CKNOC(persist: Boolean, n: Int) extends Data {
    def this() = this(false, 0)
  }

  // every class reports itself to the classes it directly extends
  override def start = implicit domain => state =>
    if (state is 'class) state ? (new CKNOCPacket, "HAS_SUPER")
    else state

  class CKNOCPacket extends AnalysisPacket {
    override def collect = implicit domain => state =>
      if (state is 'class) state + CKNOC(true, state[CKNOC].n + 1)
      else state
  }

}
