/*
 * Carries a literal's string from one node to another. start tests extract on a node's state and,
 * when it holds, sends a packet with that node's "str" value (or "<unknown>"). A receiver prepends
 * the value to the list under key in its CarryData if store holds, and otherwise sends the packet
 * on. Both predicates default to false, so nothing moves unless they are overridden.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}
import ch.uzh.ifi.seal.lisa.core.computation._
import ch.uzh.ifi.seal.lisa.core.computation.Literal

trait CarryDataAnalysis extends Analysis {

  val literal: String = ""

  val key: String = ""

  def extract: Domain => AnalysisState => Boolean = { d => state =>
    false
  }
  def store: Domain => AnalysisState => Boolean = { d => state =>
    false
  }

  override def start = { domain =>
    { state =>
      if (extract(domain)(state)) {
        val name = state[Literal].map.getOrElse("str", "<unknown>")
        state ! new CarryDataPacket(name)
      } else {
        state
      }
    }
  }

  class CarryDataPacket(val d: String) extends AnalysisPacket {

    // Prepends the carried value to the list stored under `key`, or passes the packet on
    override def collect = { domain =>
      { state =>
        if (store(domain)(state)) {
          val old = state[CarryData]
          val existing = old.ds.getOrElse(key, Nil)
          // Prepending puts the newest value first: "a" then "b" gives List("b", "a").
          val update = old.copy(ds = old.ds + (key -> (d :: existing)))
          state + update
        } else {
          state ! this
        }
      }
    }

  }

}
