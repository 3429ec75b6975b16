package ch.uzh.ifi.seal.lisa.core.computation

import com.signalcollect.DefaultEdge

/**
 * An edge of a relation. It carries no signal of its own: packets are sent by the vertices.
 */
abstract class BaseEdge[Id](val relation: String, targetId: Id) extends DefaultEdge[Id](targetId) {
  def signal: Any = null
}

/** An edge along which `!` and `?` only send when they name its relation. */
case class ObjectEdge(override val relation: String, target: Any) extends BaseEdge[Any](relation, target)

/** Towards a child: what `state ↓ packet` follows. */
case class DownwardEdge(override val relation: String, target: Any) extends BaseEdge[Any](relation, target)

/** Towards a parent: what `state ! packet` follows. */
case class UpwardEdge(override val relation: String, target: Any) extends BaseEdge[Any](relation, target)

/** Between objects that are not parent and child, such as a class and its super class. */
case class InterObjectEdge(override val relation: String, target: Any) extends BaseEdge[Any](relation, target)
