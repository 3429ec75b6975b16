package ch.uzh.ifi.seal.lisa.module.mapping

/**
 * Lanza and Marinescu's thresholds for a brain method, with a line of code taken as about six
 * vertices of the parse tree.
 */
object BrainMethodThresholds {
  val vertexCount = 400
  val mccPerVertex = 0.04
  val controlNesting = 2
  val variableCount = 7
}
