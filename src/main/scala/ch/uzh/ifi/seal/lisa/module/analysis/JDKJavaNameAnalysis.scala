/*
 * Start step of an analysis that gives class, interface and method states a Name built from the
 * string stored under the literal's "Name" key.
 */
package ch.uzh.ifi.seal.lisa.module.analysis

import ch.uzh.ifi.seal.lisa.core.computation.{AnalysisState, Domain, Literal}
import ch.uzh.ifi.seal.lisa.core.public_.Analysis

object JDKJavaNameAnalysis extends Analysis {

	import NameAnalysis.Name

	override def start: Domain => AnalysisState => AnalysisState = { domain => state =>
		// add name for java entities
		if (state.is('class, 'interface, 'method)(domain)) {
			state[Literal].map.get("Name") match {
				case Some(name: String) => state + Name(true, name)
				// A missing key or a non-string value leaves the state unchanged.
				case _ => state
			}
		} else state
	}
}
