/*
 * Stored modifier names, persisted only while the first field is true.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.Data

case class AccessModifiers(invert: Boolean, modifiers: List[String]) extends Data {
  def this() = this(false, Nil)
}
