package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.AnalysisSuite
import ch.uzh.ifi.seal.lisa.core.public_.Analysis

/**
 * A compilation of analyses that are able to analyze Python specific metrics.
 */
object PythonicAnalysisSuite extends AnalysisSuite {
  /*
   * The analyses are separated into multiple phases. An analysis that requires another analysis being executed
   * before must be listed in a phase after the other analysis.
   */
  override val phases: List[List[Analysis]] = List(
    List(
      ChildCountAnalysis,
      PythonNativeNameAnalysis
    ),
    List(
      MagicMethodsAnalysis,
      NodeTypeCountersAnalysis,
      CallNameCountersAnalysis,
      NestedFunctionAnalysis,
      MethodCountAnalysis,
      ClassCountAnalysis,

      DecoratorAnalysis
    ), List(
      NestedFunctionCountAnalysis
    )
  )
}
