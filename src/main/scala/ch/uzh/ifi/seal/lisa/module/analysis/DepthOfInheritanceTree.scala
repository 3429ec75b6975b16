package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation._
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}

object DepthOfInheritanceTreeAnalysis extends Analysis with ParentCountHelper {
    case class CKDIT(persist: Boolean, n: Int) extends Data {
        /**
         * The default depth is 0, so the first packet always replaces it.
         */
        def this() = this(false, 0)
    }

    // every class sends a depth of 1 to its subclasses
    override def start = { implicit domain => state =>
        if (state is 'class) (state ? (new CKDITPacket(1), "HAS_SUB"))
        else state
    }

    // keeps the deepest depth seen and passes it on, one deeper, to the subclasses
    class CKDITPacket(val count: Int) extends AnalysisPacket {
        override def collect = { implicit domain => state =>
            if (state is 'class) {
                // Keeps the larger of the stored and incoming depth; for example, stored 3 with
                // packet 2 keeps 3 and sends 4 on.
                val n = if (state[CKDIT].n < count) count else state[CKDIT].n
                (state + new CKDIT(true, n)) ? (new CKDITPacket(n + 1), "HAS_SUB")
            } else {
                state
            }
        }
    }
}
