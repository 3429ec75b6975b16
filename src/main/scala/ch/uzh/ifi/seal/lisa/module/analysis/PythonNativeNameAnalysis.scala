/*
 * Adds a Name to class and method nodes of Python-native parse trees, taken from the node's "str"
 * literal, and returns every other node or domain unchanged.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.AnalysisState
import ch.uzh.ifi.seal.lisa.core.computation.Domain
import ch.uzh.ifi.seal.lisa.core.computation.Literal
import ch.uzh.ifi.seal.lisa.core.public_.Analysis
import ch.uzh.ifi.seal.lisa.module.parser.PythonNativeParseTree

import NameAnalysis._

/**
 * Python-native approach to extract the name of a class or method.
 */
object PythonNativeNameAnalysis extends Analysis {

  override def start = domain => state =>
    if (domain.is(PythonNativeParseTree) && state.is('class, 'method)(domain)) {
      // A node whose literal map has no "str" entry is named "<unknown>" instead.
      val name = state[Literal].map.getOrElse("str", "<unknown>")
      state + Name(invert = true, name)
    } else state

}
