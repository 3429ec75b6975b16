package ch.uzh.ifi.seal.lisa.core.computation

import ch.uzh.ifi.seal.lisa.core.public_.AnalysisPacket

import scala.collection.concurrent.TrieMap
import scala.reflect.{ClassTag, classTag}

/**
 * One vertex's state in one revision range: its data, one of each class, and the packets that it
 * queued up, each with the edges that it travels along.
 */
case class AnalysisState(data: Map[Class[_], Data] = Map(),
                         outbox: List[(AnalysisPacket, BaseEdge[Any] => Boolean)] = Nil) {

  def apply[D: ClassTag]: D = {
    val c = classTag[D].runtimeClass
    data.getOrElse(c, AnalysisState.default(c)).asInstanceOf[D]
  }

  def +(d: Data): AnalysisState = copy(data = data + (d.getClass -> d))

  private def send(p: AnalysisPacket, along: BaseEdge[Any] => Boolean) = copy(outbox = outbox :+ (p -> along))

  def !(p: AnalysisPacket): AnalysisState = send(p, _.isInstanceOf[UpwardEdge])

  def ↓(p: AnalysisPacket): AnalysisState = send(p, _.isInstanceOf[DownwardEdge])

  def !(p: AnalysisPacket, relation: String): AnalysisState = send(p, _.relation == relation)

  def ?(p: AnalysisPacket, relation: String): AnalysisState = send(p, _.relation == relation)

  def ↓(p: AnalysisPacket, relation: String): AnalysisState = send(p, _.relation == relation)

  def label: String = apply[TypeLabel].label

  def among(symbol: Symbol)(implicit domain: Domain): Option[String] =
    Some(label).filter(domain.mapping.getOrElse(symbol, Set()).contains)

  def is(symbols: Symbol*)(implicit domain: Domain): Boolean = symbols.exists(among(_).nonEmpty)

  def is(labels: String*): Boolean = labels.contains(label)

}

object AnalysisState {

  /**
   * What `cond ifTrue { ... }` gives when cond is false: the vertex keeps the state it had.
   */
  val unchanged = AnalysisState()

  private val defaults = TrieMap[Class[_], Data]()

  /**
   * A Data from its no-argument constructor, else from its constructor's default arguments.
   */
  def default(c: Class[_]): Data = defaults.getOrElseUpdate(c, {
    val constructors = c.getConstructors
    constructors.find(_.getParameterCount == 0) match {
      case Some(k) => k.newInstance().asInstanceOf[Data]
      case None =>
        val k = constructors.head
        val companion = Class.forName(c.getName + "$", true, c.getClassLoader).getField("MODULE$").get(null)
        val args = (1 to k.getParameterCount).map { i =>
          companion.getClass.getMethod("$lessinit$greater$default$" + i).invoke(companion)
        }
        k.newInstance(args: _*).asInstanceOf[Data]
    }
  })

}
