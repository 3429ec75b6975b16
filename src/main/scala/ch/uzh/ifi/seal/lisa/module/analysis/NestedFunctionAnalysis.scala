/*
 * Two analyses over a node graph. The first marks a method node reached by a packet that another
 * method node started. The second sums counts upward from the leaves, adding one at each node the
 * first analysis marked, so it relies on NestedFunction data being present.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.public_._
import ch.uzh.ifi.seal.lisa.core.computation._

object NestedFunctionAnalysis extends Analysis with ChildCountHelper {

  case class NestedFunction(persist: Boolean, hasNested: Boolean) extends Data {
    def this() = this(false, false)
  }

  override def start = implicit domain => state =>
    if (state is 'method) state ! new NestedFunctionPacket
    else state

  class NestedFunctionPacket extends AnalysisPacket {
    override def collect = implicit domain => state =>
      // A method node absorbs the packet and records hasNested, while any other node passes the
      // same packet on with !.
      if (state is 'method) state + NestedFunction(false, true)
      else state ! this
  }

}

object NestedFunctionCountAnalysis extends Analysis with ChildCountHelper {

  case class NestedFunctionCount(persist: Boolean, n: Int) extends Data {
    def this() = this(false, 0)
  }

  override def start = implicit domain => state => {
    val n = if (state is 'method)  1 else 0
    // Only leaves start packets: a leaf method starts with 1, and any other leaf starts with 0.
    if (leaf(state)) state ! new NestedFunctionCountPacket(n)
    else state
  }

  class NestedFunctionCountPacket(n: Int) extends AnalysisPacket {
    override def collect = implicit domain => state => {
      // The count is persisted only on class, method and file nodes.
      val persist = state is('class, 'method, 'file)
      val count = state[NestedFunctionCount].n + n
      val newState = state + NestedFunctionCount(persist, count)

      allChildren[NestedFunctionCount](state)(newState, {
        val res =
          // Nodes marked by NestedFunctionAnalysis add one, so a stored count of 2 sends 3 onward.
          if (state[NestedFunctionAnalysis.NestedFunction].hasNested) count + 1
          else count

        newState ! new NestedFunctionCountPacket(res)
      })
    }
  }

}
