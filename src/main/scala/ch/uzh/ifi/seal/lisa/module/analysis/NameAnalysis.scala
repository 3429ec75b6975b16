/*
 * Holds a name as Data, persisted only when its first field is true.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.Data

object NameAnalysis {

  case class Name(invert: Boolean, name: String) extends Data {
    def this() = this(false, "")
  }

}
