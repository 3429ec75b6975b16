/*
 * Starts the HTTP API on a computation of the compiled test classes and reads graph.json over a
 * real connection. It checks revision metadata, per-range metrics of class A, inheritance and call
 * edges, a 404 for an unknown path, and that a second computation can run while the server is up.
 * Port 0 lets the server take a free port, which is read back through server.port().
 */
package ch.uzh.ifi.seal.lisa

import java.net.{HttpURLConnection, URL}

import ch.uzh.ifi.seal.lisa.core.web.{Api, ApiServer}
import org.junit.Assert._
import org.junit.Test
import spray.json._

import scala.io.Source

class ApiTest {

  @Test def servesTheClassGraphOfEveryRevision(): Unit = {
    val computation = TestRepository.executed(TestRepository.classes.getPath, "JavaASMParser", "CKAnalysisSuite",
      "VertexCountAnalysis")
    val server = new ApiServer(new Api(computation), 0)
    server.start()
    // Builds a new connection per request. The request goes out when a response field such as the
    // content type or input stream is first read.
    def get(path: String) = new URL(s"http://127.0.0.1:${server.port()}/$path").openConnection().asInstanceOf[HttpURLConnection]
    try {
      val connection = get("graph.json")
      assertEquals("application/json", connection.getContentType)
      val graph = Source.fromInputStream(connection.getInputStream, "UTF-8").mkString.parseJson.asJsObject.fields

      val revisions = graph("revisions").asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
      assertEquals(Vector("commit 1", "commit 2"), revisions.map(_("subject")).map(_.asInstanceOf[JsString].value))
      assertEquals(JsString("commit 2\n\nbody 2"), revisions(1)("message"))
      assertEquals(JsString("Tester"), revisions(0)("authorName"))
      // authorDate is expected as a UTC timestamp that ends in Z.
      assertTrue(revisions(0)("authorDate").asInstanceOf[JsString].value.endsWith("Z"))

      val a = graph("classes").asInstanceOf[JsArray].elements.map(_.asJsObject.fields).find(_("id") == JsString("A")).get
      val metrics = a("ranges").asInstanceOf[JsArray].elements.map(_.asJsObject.fields("metrics").asJsObject.fields)
      // Metrics come as one entry per revision range. A has no subclass in revision 1 and one, C,
      // in revision 2.
      assertEquals(Vector(JsNumber(0), JsNumber(1)), metrics.map(_("CKNOC")))
      assertEquals(Vector(JsNumber(3), JsNumber(3)), metrics.map(_("CKWMC")))
      assertEquals(Vector(JsNumber(9), JsNumber(9)), metrics.map(_("size")))
      assertEquals(3, a("methods").asInstanceOf[JsArray].elements.size)

      assertTrue(graph("inheritance").asInstanceOf[JsArray].elements.contains(
        JsObject("source" -> JsString("C"), "target" -> JsString("A"), "relation" -> JsString("HAS_SUPER"))))
      // Call edges name methods by class, method name and JVM descriptor, as in C.twice(LB;)I, and
      // name the owning class of each end.
      assertTrue(graph("calls").asInstanceOf[JsArray].elements.contains(JsObject("m1" -> JsString("C.twice(LB;)I"),
        "c1" -> JsString("C"), "m2" -> JsString("B.run()V"), "c2" -> JsString("B"))))

      assertEquals(404, get("nothing.json").getResponseCode)
      // another run works while this one serves
      assertTrue(TestRepository.run(TestRepository.classes.getPath, "JavaASMParser", "MccAnalysis").nonEmpty)
    } finally {
      server.stop()
      computation.shutdown()
    }
  }

}
