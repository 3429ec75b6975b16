package ch.uzh.ifi.seal.lisa.core.computation

/**
 * The labels that a parser gives its vertices, grouped under the symbols that analyses ask for.
 */
trait Domain {

  val mapping: Map[Symbol, Set[String]]

  def is(other: Domain): Boolean = this == other

}
