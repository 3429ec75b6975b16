/*
 * Holds, per key, a list of carried strings; starts empty and not persisted.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.Data

case class CarryData(persist: Boolean, ds: Map[String, List[String]]) extends Data {

  def this() = this(false, Map())

}
