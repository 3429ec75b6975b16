package ch.uzh.ifi.seal.lisa.core.computation

import java.lang.reflect.Modifier

/**
 * What an analysis or a parser stores in a vertex's state. The first field says what is persisted:
 * a Boolean that is true persists all other fields, a set of field names persists those fields.
 */
trait Data extends Product {

  def persisted: List[(String, Any)] = {
    val names = getClass.getDeclaredFields.filterNot(f => Modifier.isStatic(f.getModifiers)).map(_.getName)
    val fields = names.zip(productIterator.toList).toList
    fields.head._2 match {
      case true => fields.tail
      case chosen: Set[Any] @unchecked => fields.tail.filter(f => chosen.contains(f._1))
      case _ => Nil
    }
  }

}

case class TypeLabel(invert: Boolean, label: String) extends Data {
  def this() = this(false, "")
}

case class Literal(invert: Boolean, map: Map[String, String]) extends Data {
  def this() = this(false, Map())
}

case class FileMeta(invert: Boolean, size: Int, parsedSize: Int) extends Data {
  def this() = this(false, 0, 0)
}

case class ParseStats(bytes: Int, lines: Int, failed: Int)
