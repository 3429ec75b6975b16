/*
 * Collects a set of method and method-call names for a class: start sends a packet with each name
 * that is not a constructor, and the packet is passed on until a class state adds the name to its
 * CKRFC response set.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core._
import ch.uzh.ifi.seal.lisa.core.computation.AnalysisState
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}
import ch.uzh.ifi.seal.lisa.module.analysis.NameAnalysis.Name

object ResponseForClassAnalysis extends Analysis {

  case class CKRFC(
    persist:     Boolean,
    responseSet: Set[String]) extends computation.Data {

    def this() = this(false, Set())

  }

  override def start = { implicit domain => state =>

    state.is('method, 'methodCall) ifTrue {

      val name = state[Name].name

      // constructors are not counted as responses
      !name.endsWith("<init>()V") ifTrue {
        state ! new CKRFCPacket(state[Name].name)
      }

    }

  }

  class CKRFCPacket(val name: String) extends AnalysisPacket {

    override def collect = { implicit domain => state =>
      state.is('class) ifTrue {
        // Being a set, a name reported twice, such as two calls to the same method, is stored
        // once, and persist turns true once any name arrives.
        val n = CKRFC(
          persist = true,
          responseSet = state[CKRFC].responseSet + name)
        state + n
      } ifFalse {
        // Not a class, so this same packet is sent on unchanged.
        state ! this
      }
    }

  }

}
