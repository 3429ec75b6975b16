/*
 * Runs the CK suite and two counting analyses over the two-commit repository of compiled classes,
 * and checks chosen persisted lines per class and revision. It also checks the messages with which
 * Lisa.computation rejects an unknown parser, an unknown analysis, or a folder that is not a Git
 * repository. In a line such as A;2;2 the two numbers bound the revision range, here revision 2
 * alone.
 */
package ch.uzh.ifi.seal.lisa

import org.junit.Assert._
import org.junit.Test

class LisaTest {

  private def set(lines: List[String], prefix: String): Set[String] =
    // Parses the rest of the first matching line as a printed Set, so Set(A, B) becomes {A, B}. It
    // throws if no line matches, and an empty Set() yields a set holding one empty string.
    lines.find(_.startsWith(prefix)).get.stripPrefix(prefix).stripPrefix("Set(").stripSuffix(")").split(", ").toSet

  @Test def ckMetricsOfEachClassInEachRevision(): Unit = {
    val lines = TestRepository.run(TestRepository.classes.getPath, "JavaASMParser", "CKAnalysisSuite", "VertexCountAnalysis",
      "VariableCountAnalysis")

    // revision 1: A and B alone
    assertTrue(lines.contains("A;1;1;CKWMC;n;3"))
    assertTrue(lines.contains("A;1;1;CKLCOM;n;0"))
    assertEquals(Set("A.set(I)V", "A.get()I"), set(lines, "A;1;1;CKRFC;responseSet;"))
    // In revision 1, A has no subclass and no coupling, so those lines are never written, and C
    // does not exist yet.
    assertFalse(lines.exists(l => l.startsWith("A;1;1;CKNOC") || l.startsWith("A;1;1;CKCBO") || l.startsWith("C;1")))
    assertTrue(lines.contains("A;1;1;VertexCount;n;9"))
    assertTrue(lines.contains("B;1;1;CKWMC;n;2"))
    assertTrue(lines.contains("A;1;1;Name;name;A"))
    // pairs of distinct methods: a method is no pair with itself
    assertTrue(lines.contains("D;1;1;CKLCOM;n;5"))

    // revision 2: C extends A and uses B, B gains a method that calls A
    assertTrue(lines.contains("A;2;2;CKNOC;n;1"))
    assertTrue(lines.contains("A;2;2;CKWMC;n;3"))
    assertTrue(lines.contains("B;2;2;CKWMC;n;3"))
    assertTrue(lines.contains("B;2;2;VertexCount;n;8"))
    // a local belongs to its own method alone
    assertTrue(lines.contains("B;2;2;VariableCount;n;2"))
    assertTrue(lines.contains("C;2;2;CKDIT;n;1"))
    assertEquals(Set("A", "B"), set(lines, "C;2;2;CKCBO;efferentCoupledClasses;"))
    // The response set holds C's own method plus caller->callee entries, both to B.run and to the
    // inherited get, which is named on C.
    assertEquals(Set("C.twice(LB;)I", "C.twice(LB;)I->B.run()V", "C.twice(LB;)I->C.get()I"),
      set(lines, "C;2;2;CKRFC;responseSet;"))
  }

  @Test def unknownNamesAndFoldersEndTheStart(): Unit = {
    val repository = TestRepository.classes.getPath
    def message(names: String*) =
      // Gives the IllegalArgumentException message, or an empty string when nothing is thrown. Any
      // other exception fails the test.
      try { Lisa.computation(names.toList); "" } catch { case e: IllegalArgumentException => e.getMessage }
    assertEquals("unknown parser: Nope", message(repository, "Nope", "CKAnalysisSuite"))
    assertEquals("unknown analysis: Nope", message(repository, "JavaASMParser", "Nope"))
    // A new temporary directory is a folder with no Git repository in it.
    val folder = java.nio.file.Files.createTempDirectory("plain").toString
    assertEquals("not a Git repository: " + folder, message(folder, "JavaASMParser", "MccAnalysis"))
  }

}
