/*
 * Detects decorator-style function definitions by sending names up from leaf literals and
 * assembling them at FunctionDefbody nodes. start turns Name and argargs literals into packets.
 * Each packet's collect either forwards it, narrows it at Call and Returnbody nodes, or stores one
 * field in the node's DecoratorImplementation record. Once a record holds all four names it is
 * scored and cleared, and the score travels upward as a count packet summed at each node.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}
import ch.uzh.ifi.seal.lisa.core.computation.{Domain, Literal}
import ch.uzh.ifi.seal.lisa.core.computation.{Data, AnalysisState}

object DecoratorImplementationAnalysis
  extends Analysis
  with ChildCountHelper {

  case class DecoratorImplementation(persist: Set[String], argargs: Option[String], funDefbody: Option[String], funDefName: Option[String], retName: Option[String], n: Int) extends Data {
    def this() = this(Set(), None, None, None, None, 0)

    /**
     * Only the four name fields count here; n plays no part in deciding whether a record is ready
     * to score.
     */
    def populated = argargs.nonEmpty && funDefbody.nonEmpty && funDefName.nonEmpty && retName.nonEmpty
  }

  override def start = implicit domain => state => {
    if(state.is("Name", "argargs")) {
      state[Literal].map.get("str") match {
        // A Name literal fills both name slots with the same string, e.g. "g" sends funDefName=g
        // and retName=g; later nodes choose which slot survives.
        case Some(n) if state.is("Name") => state ! new DecoratorImplementationPacket(funDefName = Some(n), retName = Some(n))
        case Some(n) => state ! new DecoratorImplementationPacket(argargs = Some(n))
        case _ => state
      }
    } else {
      state
    }
  }

  class DecoratorImplementationPacket(
    val argargs: Option[String] = None,
    funDefbody: Option[String] = None,
    funDefName: Option[String] = None,
    retName: Option[String] = None,
    n: Int = 0) extends AnalysisPacket {

    override def collect = implicit domain => state => {
      val old = state[DecoratorImplementation]
      // n is named in persist only at class, method and file nodes, the levels where counts are
      // totalled.
      val persist = if(state.is('class, 'method, 'file)) Set("n") else Set[String]()

      // Count packets take precedence over name matching. The running total is stored and the
      // increment forwarded, e.g. stored n=2 plus incoming n=1 stores 3 and sends n=1 upward.
      val newState = if(n > 0) {
        val newN = old.n + n
        state + old.copy(persist = persist, n = newN) ! new DecoratorImplementationPacket(n = n)
      } else if(argargs.nonEmpty && state.is("arguments")) {
        state ! this
      } else if(funDefbody.isEmpty && funDefName.nonEmpty && retName.nonEmpty && state.is("Call")) {
        state ! new DecoratorImplementationPacket(funDefName = funDefName)
      } else if(funDefbody.isEmpty && funDefName.nonEmpty && retName.nonEmpty && state.is("Returnbody")) {
        state ! new DecoratorImplementationPacket(retName = retName)
      } else if(funDefbody.isEmpty && funDefName.nonEmpty && retName.isEmpty && state.is("Returnbody")) {
        state ! this
      } else if(funDefbody.isEmpty && funDefName.nonEmpty && retName.isEmpty && state.is("FunctionDefbody")) {
        state[Literal].map.get("str") match {
          case Some(s) => state ! new DecoratorImplementationPacket(funDefbody = Some(s), funDefName = funDefName)
          case _ => state
        }
      } else if(funDefbody.nonEmpty && funDefName.nonEmpty && retName.isEmpty && state.is("FunctionDefbody")) {
        state[Literal].map.get("str") match {
          case Some(s) => state + old.copy(funDefbody = funDefbody, funDefName = funDefName)
          case _ => state
        }
      } else if(argargs.nonEmpty && funDefbody.isEmpty && funDefName.isEmpty && retName.isEmpty && state.is("FunctionDefbody")) {
        state + old.copy(argargs = argargs)
      } else if(argargs.isEmpty && funDefbody.isEmpty && funDefName.isEmpty && retName.nonEmpty && state.is("FunctionDefbody")) {
        state + old.copy(retName = retName)
      } else {
        state ! this
      }

      val update = newState[DecoratorImplementation]

      // For example, argargs=f, funDefName=f, funDefbody=w, retName=w scores 1, while a different
      // funDefName scores 0.
      if(update.populated) {
        // a decorator passes its argument through and returns the inner function it defines
        val decorator = if(update.argargs == update.funDefName && update.funDefbody == update.retName) 1 else 0
        // The reset sets n to the score, replacing any earlier n, and clears the names so this
        // node's record can be filled again.
        val reset = DecoratorImplementation(persist, None, None, None, None, decorator)
        newState + reset ! new DecoratorImplementationPacket(n = decorator)
      } else {
        newState
      }
    }
  }
}
