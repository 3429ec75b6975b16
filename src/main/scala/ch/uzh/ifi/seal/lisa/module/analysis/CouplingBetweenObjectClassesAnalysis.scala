package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core._
import ch.uzh.ifi.seal.lisa.core.computation.AnalysisState
import ch.uzh.ifi.seal.lisa.core.computation.Data
import ch.uzh.ifi.seal.lisa.core.computation.Domain
import ch.uzh.ifi.seal.lisa.core.public_.Analysis
import ch.uzh.ifi.seal.lisa.core.public_.AnalysisPacket

object CouplingBetweenObjectClassesAnalysis extends Analysis {

  import NameAnalysis.Name

  case class CKCBO(persist: Boolean = false,
                   efferentCoupledClasses: Set[String] = Set[String]()) extends Data

  /**
   * Methods and fields reached by a ClassNamePacket replace the default "unknown-owner" with that
   * packet's class name.
   */
  case class BelongsTo(persist: Boolean = false,
                       name: String = "unknown-owner") extends Data

  /**
   * Starts at each class, sending CKCBOPackets along the "HAS_CHILD" and "HAS_SUPER" edges
   * and ClassNamePackets towards its variable types, methods, fields and variables.
   */
  override def start =
    (domain: Domain) => (state: AnalysisState) =>
      if (state.is('class)(domain)) {
        state ?
          (CKCBOPacket(state[Name].name), "HAS_CHILD") ?
          (CKCBOPacket(state[Name].name), "HAS_SUPER") ?
          (ClassNamePacket(state[Name].name), "TYPE_OF_VARIABLE") ↓
          (ClassNamePacket(state[Name].name), "HAS_METHOD") ↓
          (ClassNamePacket(state[Name].name), "HAS_FIELD") ↓
          (ClassNamePacket(state[Name].name), "HAS_VARIABLE")
      } else state

  /**
   * Follows all edges and decides what to do based on the stereotype.
   */
  case class ClassNamePacket(name: String) extends AnalysisPacket {
    override def collect =
      (domain: Domain) => (state: AnalysisState) =>
        if (state.is('variable)(domain)) {
          // A variable forwards the class name to its declared type, so that type's class records
          // the coupling.
          state ? (CKCBOPacket(name), "HAS_TYPE")
        } else if (state.is('method)(domain)) {
          (state + BelongsTo(true, name)) ?
            (CKCBOPacket(name), "CALLED_BY") ↓
            (ClassNamePacket(name), "HAS_CALL") ↓
            (this, "HAS_VARIABLE")
        } else if (state.is('methodCall)(domain)) {
          state ? (CKCBOPacket(name), "CALLS")
        } else if (state.is('field)(domain)) {
          (state + BelongsTo(true, name)) ?
            (CKCBOPacket(name), "ACCESSED_BY") ?
            (CKCBOPacket(name), "ACCESSES")
        } else {
          // Any other stereotype keeps its state and the packet goes no further.
          state
        }
  }

  /**
   * Records the packet's class name as an efferent coupling of a different receiving class,
   * otherwise passes the packet on along "BELONGS_TO".
   */
  case class CKCBOPacket(name: String) extends AnalysisPacket {
    override def collect =
      (domain: Domain) => (state: AnalysisState) => {

        // A class receiving its own name is not counted as coupled to itself; that case, and any
        // non-class node, falls through to forwarding along "BELONGS_TO".
        val named = (state.is('class)(domain)) && (state[Name].name != name)

        if (named) {
          // Being a Set, repeated packets with one name count once: names A, A and B leave {A, B},
          // size 2.
          val s2 = state[CKCBO].efferentCoupledClasses + name
          state + CKCBO(true, s2)
        } else {
          state ! (this, "BELONGS_TO")
        }
      }
  }
}
