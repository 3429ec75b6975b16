/*
 * Checks core computation rules on hand-built vertices and on one full run. Data read from an
 * empty AnalysisState falls back to its default arguments, and a RangePacket changes only the
 * state of its own range. An update whose conditions do not match leaves the state equal. Edges
 * and signals aimed at unknown ids leave the results intact.
 */
package ch.uzh.ifi.seal.lisa

import ch.uzh.ifi.seal.lisa.core.computation._
import ch.uzh.ifi.seal.lisa.module.analysis.CouplingBetweenObjectClassesAnalysis.{BelongsTo, CKCBO}
import ch.uzh.ifi.seal.lisa.module.analysis.NameAnalysis.Name
import ch.uzh.ifi.seal.lisa.module.analysis.ResponseForClassAnalysis
import ch.uzh.ifi.seal.lisa.module.analysis.WeightedMethodCountAnalysis.{CKWMC, CKWMCPacket}
import ch.uzh.ifi.seal.lisa.module.parser.JavaASMGraph
import org.junit.Assert._
import org.junit.Test

/**
 * The rules that every analysis rests on: defaults, revision ranges, `ifTrue` and missing vertices.
 */
class ComputationTest {

  /**
   * Revisions differ only in number and id. The other fields are left empty or set to the epoch.
   */
  private def revision(n: Int) = Revision(n, "r" + n, "", "", new java.util.Date(0), "", "")
  private val (r1, r2, r3) = (RevisionRange(revision(1), revision(1)), RevisionRange(revision(2), revision(2)),
    RevisionRange(revision(3), revision(3)))

  private def vertex(label: String, ranges: RevisionRange*) = {
    val v = ObjectVertex("class", "A", 0, r1, "A", JavaASMGraph)
    // Every given range gets its own state, holding a type label and a Name, so a test can see
    // which range a packet changed.
    v.state = VertexState(ranges.map(_ -> (AnalysisState() + TypeLabel(false, label) + Name(true, "A"))).toMap)
    v
  }

  @Test def dataWithoutNoArgumentConstructorDefaultsToItsDefaultArguments(): Unit = {
    assertEquals(CKCBO(false, Set()), AnalysisState()[CKCBO])
    assertEquals("unknown-owner", AnalysisState()[BelongsTo].name)
    assertEquals(CKWMC(false, 0), AnalysisState()[CKWMC])
  }

  @Test def packetReachesOnlyTheStateOfItsOwnRevision(): Unit = {
    val v = vertex("Class", r1, r2)
    v.deliverSignalWithoutSourceId(RangePacket(r2, new CKWMCPacket(1)), null)
    // r3 is not among the vertex's ranges, so this packet must add no state, as the keySet
    // assertion checks.
    v.deliverSignalWithoutSourceId(RangePacket(r3, new CKWMCPacket(1)), null)
    assertEquals(CKWMC(true, 1), v.state.rangeStates(r2)[CKWMC])
    assertEquals(CKWMC(false, 0), v.state.rangeStates(r1)[CKWMC])
    assertEquals(Set(r1, r2), v.state.rangeStates.keySet)
  }

  @Test def ifTrueWithoutIfFalseLeavesTheState(): Unit = {
    val v = vertex("Field", r1)
    val before = v.state
    // Applies the start of ResponseForClassAnalysis to a Field vertex, which must come out
    // unchanged.
    v.update(ResponseForClassAnalysis.start)
    assertEquals(before, v.state)
  }

  @Test def signalsAndEdgesToMissingVerticesAreDropped(): Unit = {
    val computation = TestRepository.executed(TestRepository.classes.getPath, "JavaASMParser", "VertexCountAnalysis")
    try {
      // Adds an edge from an id that no vertex has and sends a signal to it. The run must still
      // reach idle, and A's vertex count must stay 9.
      computation.graph.addEdge("java/lang/Missing", InterObjectEdge("HAS_SUB", "A"))
      computation.graph.sendSignal(RangePacket(r1, new CKWMCPacket(1)), "java/lang/Missing")
      computation.graph.awaitIdle()
      assertTrue(computation.persisted.contains("A;1;1;VertexCount;n;9"))
    } finally computation.shutdown()
  }

}
