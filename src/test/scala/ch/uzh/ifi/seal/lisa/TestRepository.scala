package ch.uzh.ifi.seal.lisa

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import javax.tools.ToolProvider

import ch.uzh.ifi.seal.lisa.core.public_.LisaComputation
import org.eclipse.jgit.api.Git

/**
 * Git repositories made at test time, one commit per map of file name -> content.
 */
object TestRepository {

  def apply(commits: Map[String, String]*): File = make(commits.toList, compile = false)

  /** Commits the classes that javac -g compiles from the .java files of each commit. */
  def compiled(commits: Map[String, String]*): File = make(commits.toList, compile = true)

  private def make(commits: List[Map[String, String]], compile: Boolean): File = {
    val dir = Files.createTempDirectory("lisa").toFile
    val git = Git.init().setDirectory(dir).call()
    commits.zipWithIndex.foreach { case (files, i) =>
      val written = files.map { case (name, content) =>
        val file = new File(dir, name)
        file.getParentFile.mkdirs()
        Files.write(file.toPath, content.getBytes(UTF_8))
        file.getPath
      }
      if (compile) assert(ToolProvider.getSystemJavaCompiler.run(null, null, null,
        List("-g", "-d", dir.getPath, "-cp", dir.getPath) ++ written: _*) == 0)
      git.add().addFilepattern(".").call()
      git.commit().setMessage(s"commit ${i + 1}\n\nbody ${i + 1}").setAuthor("Tester", "tester@example.com")
        .setCommitter("Tester", "tester@example.com").call()
    }
    git.close()
    dir
  }

  /**
   * Classes A and B, and D whose methods share fields in part; then a subclass C of A that calls B,
   * and a method of B that calls A and takes over B's local.
   */
  lazy val classes: File = compiled(
    Map("src/A.java" -> "public class A { int x; public int get() { return x; } public void set(int v) { x = v; } }",
        "src/B.java" -> "public class B { public void run() { int y = 1; } }",
        "src/D.java" -> "public class D { int x; int y; void a() { x = 1; } void b() { y = 1; } void c() { x = 2; } }"),
    Map("src/C.java" -> "public class C extends A { public int twice(B b) { b.run(); return get() * 2; } }",
        "src/B.java" -> "public class B { public void run() { } public void more(A a) { int y = 1; a.set(3); } }"))

  /** Runs the computation that the names ask for, as the start does, and gives what it persisted. */
  def run(names: String*): List[String] = {
    val computation = executed(names: _*)
    try computation.persisted finally computation.shutdown()
  }

  def executed(names: String*): LisaComputation = {
    val computation = Lisa.computation(names.toList)
    computation.execute()
    computation
  }

}
