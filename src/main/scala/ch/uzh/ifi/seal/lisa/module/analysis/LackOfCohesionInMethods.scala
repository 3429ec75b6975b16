/*
 * Computes a per-class cohesion count through three chained analyses. FieldAnalysis collects each
 * class's field names into Fields from 'field nodes. FieldSharingMethodsAnalysis records the
 * fields each method accesses. For each access, it asks the class whether that field is declared
 * there, and if so every other method reports whether it accesses the same field. The class
 * tallies the sharing and non-sharing answers, and LackOfCohesionInMethodsAnalysis turns those
 * tallies into the final number, so it depends on both earlier analyses.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core._
import ch.uzh.ifi.seal.lisa.core.computation.{Data, Literal}
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, AnalysisPacket}
import ch.uzh.ifi.seal.lisa.module.analysis.FieldAnalysis.Fields
import ch.uzh.ifi.seal.lisa.module.analysis.NameAnalysis.Name

import scala.math.max

/**
  * LackOfCohesionInMethods analysis.
  */
object FieldAnalysis extends Analysis {

  /**
   * The no-argument constructor builds an empty, non-persisted field set.
   */
  case class Fields(persist: Boolean, fields: Set[String]) extends Data { def this() = this(false, Set[String]()) }

  /**
    * Recognized start symbols.
    */
  override def start = implicit domain => {

    case s if s is 'field => s.apply[Literal].map.get("name") match {
      // Names such as "$x" or "this$x" are skipped and never become fields.
      case Some(n) if n.matches("^(this)?\\$.*") => s // ignore
      case Some(n) => s ! FieldPacket(n)
      case None => s
    }
    case s => s

  }

  case class FieldPacket(name: String) extends AnalysisPacket {
    override def collect = implicit domain => {
      case s if s is 'class => s + Fields(persist = false, fields = s.apply[Fields].fields + name)
      case s => s
    }
  }

}

object FieldSharingMethodsAnalysis extends Analysis {

  case class FieldAccess(persist: Boolean, fields: Set[String]) extends Data { def this() = this(false, Set[String]()) }

  /**
    * Recognized start symbols.
    */
  override def start = implicit domain => {
    case s if s is 'fieldAccess => s.apply[Literal].map.get("name") match {
      case Some(n) if n.startsWith("this$") => s // ignore
      case Some(n) => s ! FieldPacket(n)
      case None => s
    }
    case s => s

  }

  case class FieldPacket(name: String) extends AnalysisPacket {
    override def collect = implicit domain => {
      // Adds the field to this method's FieldAccess set and sends the field together with this
      // method's Name onward, so the class can pass the question to its other methods.
      case s if s is 'method => (s + FieldAccess(persist = false, fields = s.apply[FieldAccess].fields + name)) !  MethodPacketUp(name, s.apply[Name].name)
      case s => s
    }
  }

  case class MethodPacketUp(field: String, method: String) extends AnalysisPacket {
    override def collect = implicit domain => {
      case s if s is 'class =>
        // Only fields that FieldAnalysis recorded for this class trigger the downward query; any
        // other accessed name stops here.
        if (s.apply[Fields].fields.contains(field)) s ↓ MethodPacketDown(field, method)
        else s
      case s => s

    }
  }

  case class MethodPacketDown(field: String, method: String) extends AnalysisPacket {
    override def collect = implicit domain => {
      case s if s is 'method => s.apply[Literal].map.get("name") match {
        // The originating method is excluded by comparing Name, and only methods with a "name"
        // literal answer; the reply is true if that method's FieldAccess holds the field.
        case Some(_) if (s.apply[Name].name != method) => s ! FieldSharingPacket(s.apply[FieldAccess].fields.contains(field))
        case _ => s
      }
      case s => s
    }
  }

  case class FieldSharing(persist: Boolean, sharing: Int, notSharing: Int) extends Data { def this() = this(false, 0, 0) }

  case class FieldSharingPacket(sharing: Boolean) extends AnalysisPacket {
    override def collect= implicit domain => {
      // Each reply increments exactly one of the two counters.
      case s if s is 'class => s + FieldSharing(
        persist    = false,
        sharing    = s.apply[FieldSharing].sharing    + (if (sharing) 1 else 0),
        notSharing = s.apply[FieldSharing].notSharing + (if (sharing) 0 else 1)
      )
      case s => s
    }
  }
}

object LackOfCohesionInMethodsAnalysis extends Analysis {

  import FieldSharingMethodsAnalysis._

  case class CKLCOM(persist: Boolean, n: Int) extends Data { def this() = this(false, 0) }

  /**
    * Recognized start symbols.
    */
  override def start = implicit domain => {
    case s if s is 'class =>
      val sharing    = s.apply[FieldSharing].sharing
      val notSharing = s.apply[FieldSharing].notSharing
      // Negative differences are clamped to zero: notSharing 5 and sharing 2 give 3, while
      // notSharing 1 and sharing 4 give 0.
      val diff       = max(0, notSharing - sharing)
      // Only this result uses persist = true; the intermediate values are built with persist =
      // false.
      s + CKLCOM(n = diff, persist = true)
    case s => s
  }
}
