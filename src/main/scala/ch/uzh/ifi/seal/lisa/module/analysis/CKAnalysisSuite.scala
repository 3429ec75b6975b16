/*
 * Groups class-level metric analyses into three ordered phases, each inner list being one phase,
 * so that analyses depending on earlier results sit in later phases.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.public_._
import ch.uzh.ifi.seal.lisa.core.computation._

/**
 * The first phase holds six analyses, and the second and third phases hold one each.
 */
object CKAnalysisSuite extends AnalysisSuite {
  /**
   * FieldSharingMethodsAnalysis follows the phase holding FieldAnalysis, and
   * LackOfCohesionInMethodsAnalysis comes last.
   */
  val phases: List[List[Analysis]] = List(
    List(WeightedMethodCountAnalysis,
         DepthOfInheritanceTreeAnalysis,
         NumberOfChildrenAnalysis,
         CouplingBetweenObjectClassesAnalysis,
         ResponseForClassAnalysis,
         FieldAnalysis),
    List(FieldSharingMethodsAnalysis),
    List(LackOfCohesionInMethodsAnalysis))
}
