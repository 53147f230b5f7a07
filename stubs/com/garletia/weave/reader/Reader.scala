// Stand-in for the Weave engine, which is not to be had: see README.
package com.garletia.weave.reader

import java.io._
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets.UTF_8

import com.garletia.weave.engine.exception.ExecutionException
import com.garletia.weave.model.values.Value
import com.garletia.weave.module.InvalidSourceException
import com.garletia.weave.parser.ast.capabilities.location.Location

/**
 * Reads one input of a script: its root is the value bound to the input's name.
 */
trait Reader {
  def root(name: String): Value

  def close(): Unit

  def setOption(location: Location, name: String, value: Any): Unit = throw new ExecutionException(location, s"Unknown reader option $name at $location")
}

/**
 * The source of an input: the object itself, and its content as a stream in a charset.
 */
trait SourceProvider {
  def asInputStream: InputStream

  def underling: AnyRef

  def charset: Charset
}

object SourceProvider {

  private class Source(val underling: AnyRef, stream: => InputStream, val charset: Charset) extends SourceProvider {
    override def asInputStream: InputStream = stream
  }

  def apply(text: String): SourceProvider = new Source(text, new ByteArrayInputStream(text.getBytes(UTF_8)), UTF_8)

  def apply(in: InputStream, charset: Charset): SourceProvider = new Source(in, in, charset)

  def apply(file: File, charset: Charset): SourceProvider = new Source(file, new FileInputStream(file), charset)

  def apply(content: Any): SourceProvider = content match {
    case text: String => apply(text)
    case in: InputStream => apply(in, UTF_8)
    case other => new Source(other.asInstanceOf[AnyRef], throw new InvalidSourceException(s"Invalid input $other can not be read as a stream."), UTF_8)
  }
}

/**
 * A stream that keeps what it reads, so that resetStream rewinds it to the start.
 */
class SeekableStream(source: InputStream) extends InputStream {

  private val kept = new ByteArrayOutputStream()
  private var replay: InputStream = new ByteArrayInputStream(Array.emptyByteArray)

  override def read(): Int = replay.read() match {
    case -1 =>
      val next = source.read()
      if (next >= 0) kept.write(next)
      next
    case next => next
  }

  def resetStream(): Unit = replay = new ByteArrayInputStream(kept.toByteArray)
}

object SeekableStream {
  def apply(in: InputStream): SeekableStream = new SeekableStream(in)
}
