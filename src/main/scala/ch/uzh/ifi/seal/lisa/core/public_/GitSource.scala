package ch.uzh.ifi.seal.lisa.core.public_

import java.io.File
import java.nio.ByteBuffer

import ch.uzh.ifi.seal.lisa.core.computation.Revision
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.revwalk.{RevCommit, RevWalk}
import org.eclipse.jgit.treewalk.TreeWalk

import scala.collection.immutable.SortedMap

/**
 * The first-parent history of HEAD of a local Git repository, oldest revision first, as revisions
 * 1, 2, … Opening a folder that holds no repository throws.
 */
class GitSource(val path: String) {

  private val repository = Git.open(new File(path)).getRepository

  private var revisionFiles: Option[SortedMap[Int, (Revision, List[String])]] = None

  def getRevisionFiles: Option[SortedMap[Int, (Revision, List[String])]] = revisionFiles

  /**
   * Reads the history: each revision with the paths in its tree that end with one of the suffixes.
   */
  def read(suffixes: List[String]): SortedMap[Int, (Revision, List[String])] = {
    val walk = new RevWalk(repository)
    val head = Option(repository.resolve("HEAD")).getOrElse(throw new IllegalArgumentException(s"$path has no commit"))
    val commits = Iterator.iterate(walk.parseCommit(head)) { c =>
      if (c.getParentCount > 0) walk.parseCommit(c.getParent(0)) else null
    }.takeWhile(_ != null).toList.reverse
    val revisions = commits.zipWithIndex.map { case (c, i) =>
      val author = c.getAuthorIdent
      val revision = Revision(i + 1, c.getName, c.getShortMessage, c.getFullMessage, author.getWhen,
        author.getName, author.getEmailAddress)
      (i + 1) -> (revision, tree(c, suffixes).map(_._1))
    }
    walk.close()
    revisionFiles = Some(SortedMap(revisions: _*))
    revisionFiles.get
  }

  /**
   * The files of a revision that end with one of the suffixes, with their content.
   */
  def files(revision: Revision, suffixes: List[String]): List[(String, ByteBuffer)] = {
    val walk = new RevWalk(repository)
    val files = tree(walk.parseCommit(repository.resolve(revision.rev)), suffixes).map { case (file, id) =>
      file -> ByteBuffer.wrap(repository.open(id).getBytes)
    }
    walk.close()
    files
  }

  private def tree(commit: RevCommit, suffixes: List[String]) = {
    val walk = new TreeWalk(repository)
    walk.addTree(commit.getTree)
    walk.setRecursive(true)
    val found = Iterator.continually(walk.next()).takeWhile(identity).map(_ => walk.getPathString -> walk.getObjectId(0))
      .filter(f => suffixes.exists(f._1.endsWith)).toList
    walk.close()
    found
  }

}
