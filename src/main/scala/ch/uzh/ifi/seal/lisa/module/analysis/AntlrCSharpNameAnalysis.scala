/*
 * Reads identifier text at wrappedIdentifier nodes and carries it in packets until a class,
 * interface, method, type argument, extends or parameter node stores it as a Name.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.public_.AnalysisPacket
import ch.uzh.ifi.seal.lisa.core.public_.Analysis
import ch.uzh.ifi.seal.lisa.core.computation.Literal
import NameAnalysis.Name

object AntlrCSharpNameAnalysis extends Analysis {

  class CSharpNamePacket(val s: String, val directChild: Boolean, val relevant: Boolean)
    extends AnalysisPacket {

    override def collect = { implicit domain => state => state match {
      // A methodName node reached directly re-emits the identifier as relevant, so it keeps moving
      // toward the enclosing declaration.
      case _         if directChild && (state is 'methodName) =>
        state ! new CSharpNamePacket(s, false, true)
      case _         if (directChild || relevant)
        && state.is('class, 'interface, 'method, 'typeArgument,
        'extends, 'parameter) =>
        state + new Name(true, s) // TODO is that correct here?
      // Relevant packets that hit no declaration node are passed on unchanged; others stop here.
      case _ if relevant =>
        state ! this
      case _ => state
    }}

  }

  override def start = { implicit domain => state => state match {
    case _ if state is 'wrappedIdentifier =>
      // Nodes whose Literal map lacks an IDENTIFIER entry emit nothing.
      state[Literal].map.get("IDENTIFIER") match {
        case Some(name) => state ! new CSharpNamePacket(name, true, false)
        case _ => state
      }
    case _ => state
  }}

}
