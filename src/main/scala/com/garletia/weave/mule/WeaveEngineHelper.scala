/*
 * Runs a transform script against named inputs and returns its result with the charset and the
 * output mime type. Each input's mime type picks a content-type module, whose reader wraps the
 * input's content, and the readers go to the engine in input order. ast renders a script's syntax
 * tree with the writer for a given mime type.
 */
package com.garletia.weave.mule

import java.nio.charset.Charset

import com.garletia.weave.engine.Engine
import com.garletia.weave.engine.exception.UnknownContentTypeException
import com.garletia.weave.engine.location.UnknownLocation
import com.garletia.weave.module.ModuleManager
import com.garletia.weave.reader
import com.garletia.weave.reader.SourceProvider

import scala.collection.JavaConversions

object WeaveEngineHelper {

  def execute(transform: String, inputs: java.util.List[Input]): Output = {
    val engine: Engine = Engine(transform)
    val readers: Seq[reader.Reader] = JavaConversions.asScalaBuffer(inputs).flatMap {
      (input: Input) =>
        // Without an explicit mime type, fall back to the input directive of the same name
        val mime: String =
          // An input without a mime takes the mime of the script's input directive whose variable
          // has the same name, or fails.
          if (input.mime == null) {
            engine.getInputs match {
              case Some(inputDirectives) => inputDirectives.find(_.variable.name == input.name) match {
                case Some(inputDirective) => inputDirective.mime.mime
                case None => throwMimeTypeNotDeclared(input)
              }
              case None => throwMimeTypeNotDeclared(input)
            }
          } else {
            input.mime
          }

        val contentType = ModuleManager.byContentType(mime)
        if (contentType.isEmpty) {
          throw new UnknownContentTypeException(UnknownLocation, mime)
        }
        // Wrapping in Some makes the flatMap yield exactly one reader per input.
        Some(contentType.get.reader(SourceProvider(input.content)))
    }

    val result = engine.execute(readers)
    // The mime comes from the script's output directive, not from any input.
    new Output(result._1, result._2, engine.getOutput.get.mime.mime)
  }

  /**
   * Returning Nothing lets this call stand in for a String in the mime match.
   */
  def throwMimeTypeNotDeclared(input: Input): Nothing = throw new RuntimeException(s"Input ${input.name} does not have a mime type declared and no input directive with same name was found.")

  def ast(transform: String, mimeType: String): String = {
    // An unregistered mimeType makes this get throw.
    val writer = ModuleManager.byContentType(mimeType).get.writer(None)
    Engine(transform).ast(writer)._1.toString
  }
}

class Input(val content: Object, val name: String, val mime: String)

class Output(val content: Any, val charset: Charset, val mime: String)
