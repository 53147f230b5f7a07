// Stand-in for the Weave engine, which is not to be had: see README.
package com.garletia.weave.writer

import java.io.{ByteArrayOutputStream, OutputStream}
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets.UTF_8

import com.garletia.weave.engine.exception.ExecutionException
import com.garletia.weave.module.Module
import com.garletia.weave.parser.ast.capabilities.location.Location

/**
 * Writes the result of a script.
 */
trait Writer {
  def write(value: Any): Unit

  def result: AnyRef

  def charset: Charset = UTF_8

  def setOption(location: Location, name: String, value: Any): Unit = throw new ExecutionException(location, s"Unknown writer option $name at $location")
}

/**
 * Writes text in its encoding to the target stream, whose result is then that stream, or to
 * memory, whose result is then the text.
 */
abstract class ConfigurableEncodingWriter(target: Option[Any]) extends Writer {

  private var encoding: Charset = UTF_8
  private val out: OutputStream = target match {
    case Some(stream: OutputStream) => stream
    case _ => new ByteArrayOutputStream()
  }

  def text(value: Any): String

  override def write(value: Any): Unit = out.write(text(value).getBytes(encoding))

  override def result: AnyRef = out match {
    case memory: ByteArrayOutputStream if target.isEmpty => new String(memory.toByteArray, encoding)
    case stream => stream
  }

  override def charset: Charset = encoding

  override def setOption(location: Location, name: String, value: Any): Unit = {
    if (name == Module.ENCODING_OPTION) encoding = Charset.forName(String.valueOf(value)) else super.setOption(location, name, value)
  }
}
