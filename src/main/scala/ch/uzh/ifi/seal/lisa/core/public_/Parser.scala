package ch.uzh.ifi.seal.lisa.core.public_

import java.nio.ByteBuffer

import ch.uzh.ifi.seal.lisa.core.computation.{BaseVertex, Domain, ParseStats, Revision}
import com.signalcollect.GraphEditor

/**
 * Turns the files of one revision that end with one of its suffixes into vertices and edges.
 */
trait Parser {

  val suffixes: List[String]

  def domain: Domain

  def parse(files: List[(String, ByteBuffer)], graph: GraphEditor[Any, Any], rev: Revision): ParseStats

  /**
   * Runs on every vertex of the parser's domain once every revision is parsed.
   */
  def postprocess(graph: GraphEditor[Any, Any], v: BaseVertex): Unit = {}

}
