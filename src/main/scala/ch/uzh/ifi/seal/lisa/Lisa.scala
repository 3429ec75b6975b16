package ch.uzh.ifi.seal.lisa

import ch.uzh.ifi.seal.lisa.core.computation.AnalysisSuite
import ch.uzh.ifi.seal.lisa.core.public_.{Analysis, GitSource, LisaComputation, Parser}
import ch.uzh.ifi.seal.lisa.core.web.{Api, ApiServer}

import scala.util.Try

/**
 * Lisa <repository> <parser> <analysis or suite>... [--serve <port>]
 *
 * Analyses every revision of the repository, prints what the analyses persisted and, with --serve,
 * serves the result as JSON until stopped.
 */
object Lisa {

  val usage = "usage: Lisa <repository> <parser> <analysis or suite>... [--serve <port>]"

  private def find(pkg: String, name: String): Option[Any] =
    Try(Class.forName(s"ch.uzh.ifi.seal.lisa.module.$pkg.$name$$").getField("MODULE$").get(null)).toOption

  /**
   * The computation that the names ask for: a repository, a parser, then analyses and suites, each
   * analysis a phase of its own. A name that is not known throws IllegalArgumentException.
   */
  def computation(names: List[String]): LisaComputation = {
    require(names.size >= 3, usage)
    val parser = find("parser", names(1)) match {
      case Some(p: Parser) => p
      case _ => throw new IllegalArgumentException(s"unknown parser: ${names(1)}")
    }
    val phases = names.drop(2).flatMap { name =>
      find("analysis", name) match {
        case Some(a: Analysis) => List(List(a))
        case Some(s: AnalysisSuite) => s.phases
        case _ => throw new IllegalArgumentException(s"unknown analysis: $name")
      }
    }
    val source = Try(new GitSource(names.head)).getOrElse(throw new IllegalArgumentException(s"not a Git repository: ${names.head}"))
    new LisaComputation(source, List(parser), phases)
  }

  def main(args: Array[String]): Unit = {
    val serve = args.indexOf("--serve")
    val names = if (serve < 0) args.toList else args.take(serve).toList
    val computation = Try {
      if (serve >= 0) require(Try(args(serve + 1).toInt).isSuccess, usage)
      this.computation(names)
    }.recover { case e: IllegalArgumentException =>
      System.err.println(e.getMessage.stripPrefix("requirement failed: "))
      sys.exit(1)
    }.get
    var serving = false
    try {
      computation.execute()
      computation.persisted.foreach(println)
      if (serve >= 0) {
        val server = new ApiServer(new Api(computation), args(serve + 1).toInt)
        server.start()
        serving = true
        System.err.println(s"serving http://127.0.0.1:${server.port()}/graph.json")
      }
    } finally if (!serving) computation.shutdown()
  }

}
