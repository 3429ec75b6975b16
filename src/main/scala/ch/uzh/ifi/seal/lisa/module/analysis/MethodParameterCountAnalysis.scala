/*
 * Counts parameters per vertex: start sends packets from parameters and from methods already
 * holding a count, and each packet climbs until a class, file or interface adds its count and
 * keeps it; methods add it and pass it on.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.Data
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}

object MethodParameterCountAnalysis extends Analysis {

  case class MethodParameterCount(persist: Boolean, n: Int) extends Data {
    def this() = this(false, 0)
  }

  // each parameter reports 1 to its parent; methods with parameters pass their total further up
  override def start = implicit d => {
    case s if s is 'parameter      => s ! new MethodParameterCountPacket(1)
    // A method whose stored count is still zero sends nothing.
    case s if (s is 'method) && s[MethodParameterCount].n != 0 => s ! new MethodParameterCountPacket(s[MethodParameterCount].n)
    case s => s
  }

  class MethodParameterCountPacket(val count: Int) extends AnalysisPacket {

    override def collect = implicit d => {
      case s if s is('class, 'file, 'interface, 'method) =>
        // Example: a packet of 1 reaching a method holding 2 stores 3, marked persisted, and
        // travels on.
        val n = MethodParameterCount(persist = true, s[MethodParameterCount].n + count)
        (s is 'method) match {
          case true  => s + n ! this
          case false => s + n
        }
      // Other vertex kinds pass the packet on unchanged.
      case s =>
        s ! this
    }

  }

}
