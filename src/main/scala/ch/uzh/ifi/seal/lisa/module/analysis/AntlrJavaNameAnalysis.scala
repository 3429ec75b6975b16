/*
 * Assigns names to graph vertices during analysis. Class, interface and method vertices name
 * themselves from their Identifier literal at start, while variableId vertices send their
 * identifier in a packet that only parameter vertices turn into a name.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation._
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}
import ch.uzh.ifi.seal.lisa.module.analysis.NameAnalysis.Name

object AntlrJavaNameAnalysis extends Analysis {

  override def start: Domain => AnalysisState => AnalysisState = implicit domain => state => {

    if (state.is('class, 'interface, 'method)) {
      // A vertex without an Identifier literal is returned unchanged.
      state[Literal].map.get("Identifier") match {
        case Some(name) => state + Name(true, name)
        case None => state
      }
    }

    else if (state.is('variableId)) {
      val identifier = state[Literal].map.get("Identifier")
      if (identifier.nonEmpty) {
        // The variable vertex itself stays unnamed; its identifier travels in the packet instead.
        state ! new JavaNamePacket(identifier.get)
      } else {
        state
      }
    }

    else state

  }

  // Sent from a variable identifier; names the parameter vertex that receives it
  class JavaNamePacket(val identifier: String) extends AnalysisPacket {
    override def collect: Domain => AnalysisState => AnalysisState = implicit domain => state => {
      // Packets reaching any other vertex kind are dropped.
      if (state.is('parameter)) {
        state + Name(true, identifier)
      } else {
        state
      }
    }
  }

}
