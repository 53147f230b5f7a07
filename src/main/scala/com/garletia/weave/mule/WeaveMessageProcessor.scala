/*
 * Runs each configured Weave script against the current Mule message and stores the result where
 * the script's target key says. process builds one payload reader through createPayloadReader,
 * which takes the format from the payload input configuration or else from the message's mime
 * type. It then runs every script through execute with the same readers and variable context.
 * execute picks the output module from the script's output directive: text formats come back as a
 * WeaveOutputHandler that runs the script only when written to a stream, and other formats run at
 * once. The setters must run before process, because transforms and inputConfiguration start
 * unset.
 */
package com.garletia.weave.mule

import java.io.OutputStream
import java.nio.charset.Charset
import java.util

import com.garletia.weave.engine.Engine
import com.garletia.weave.engine.ast.DocumentNode
import com.garletia.weave.engine.ast.header.directives.OutputDirectiveNode
import com.garletia.weave.engine.exception.LocatableException
import com.garletia.weave.engine.location.UnknownLocation
import com.garletia.weave.model.values.Value
import com.garletia.weave.module.{JavaModule, Module, ModuleManager}
import com.garletia.weave.mule.exception.{InvalidMimeTypeException, WeaveExecutionException}
import com.garletia.weave.reader._
import com.garletia.weave.writer.ConfigurableEncodingWriter
import org.apache.commons.logging.LogFactory
import org.mule.api.context.MuleContextAware
import org.mule.api.processor.MessageProcessor
import org.mule.api.transformer.DataType
import org.mule.api.transport.{OutputHandler, PropertyScope}
import org.mule.api.{MuleContext, MuleEvent, MuleMessage}
import org.mule.transformer.types.DataTypeFactory
import org.mule.transport.NullPayload

import scala.collection.JavaConversions

/**
  * Message processor that runs Weave scripts and stores their results in the payload,
  * flow variables, outbound properties or session variables.
  */
class WeaveMessageProcessor extends MessageProcessor with MuleContextAware {

  private val logger = LogFactory.getLog(classOf[WeaveMessageProcessor])
  val PAYLOAD_VAR_NAME = "payload"
  var context: MuleContext = null
  /**
   * Maps a target key of the form "scope:name" to the script text to run for it.
   */
  var transforms: util.HashMap[String, String] = _
  /**
   * Input settings keyed by variable; the payload's entry uses the key "payload:".
   */
  var inputConfiguration: util.HashMap[String, WeaveInputConfiguration] = _

  def setTransforms(transforms: util.HashMap[String, String]) = this.transforms = transforms

  def setInputConfiguration(inputConfiguration: util.HashMap[String, WeaveInputConfiguration]) = this.inputConfiguration = inputConfiguration

  def setMuleContext(context: MuleContext) = this.context = context

  def createPayloadReader(message: MuleMessage): Reader = {
    // A null payload skips mime resolution entirely and gets a Java reader over a null source.
    if (message.getPayload() == NullPayload.getInstance) {
      return JavaModule.reader(SourceProvider(null))
    }
    // Builds the key "payload:", matching how the payload target is written in transforms.
    val payloadConfiguration = Option(inputConfiguration.get(PAYLOAD_VAR_NAME + ":"))
    var mimeType: Option[String] = None
    var maybeModule: Option[Module] = None
    if (mimeType.isEmpty && payloadConfiguration.isDefined) {
      mimeType = payloadConfiguration.get.mimeType
    }
    // With no configured mime type, the message's own data type decides the format.
    if (mimeType.isEmpty) {
      mimeType = Option(message.getDataType.getMimeType)
    }
    if (mimeType.isDefined) {
      maybeModule = ModuleManager.byContentType(mimeType.get)
    }
    if (maybeModule.isEmpty) {
      if (mimeType.isDefined) {
        logger.info(s"MimeType was not resolved '${mimeType.get}' delegating to Java.")
      } else {
        logger.info(s"No mimeType was defined delegating to Java.")
      }
    }
    // An unresolved or absent mime type falls back to the Java module, so a reader is always
    // produced.
    val payloadModule: Module = maybeModule.getOrElse(JavaModule)
    WeaveHelper.createReader(message.getPayload(), Charset.forName(message.getEncoding), payloadModule, context, payloadConfiguration)
  }

  override def process(event: MuleEvent): MuleEvent = {
    // With no transforms the event passes through unchanged and the payload is never read.
    if (this.transforms.size() > 0) {
      val transformsIt = this.transforms.keySet().iterator()
      // The transform count is given to the wrapper so the one payload reader can serve every
      // script in the loop.
      val payloadReader: Reader = new ReusableReader(createPayloadReader(event.getMessage), this.transforms.size())
      val readers: Map[String, Reader] = Map(PAYLOAD_VAR_NAME -> payloadReader)
      // Built once and shared by all scripts of this event.
      val variableContext = WeaveHelper.createVariableContext(context, event.getMessage, JavaConversions.mapAsScalaMap(this.inputConfiguration).toMap)
      // HashMap iteration has no fixed order, so scripts targeting the same place overwrite each
      // other unpredictably.
      while (transformsIt.hasNext) {
        val target = transformsIt.next()
        val weave = this.transforms.get(target)
        val ast = WeaveHelper.getDocumentNode(weave)
        val result = execute(ast, readers, variableContext, event.getMessage.getEncoding)
        // Targets have the form "scope:name", e.g. "flowVar:myVar"
        val targetSplit = target.split(":")
        // Java's split drops trailing empty strings, so "payload:" gives ["payload"], while
        // "flowVar:myVar" gives ["flowVar", "myVar"] and targetSplit(1) is the name.
        targetSplit(0) match {
          case "payload" =>
            event.getMessage.setPayload(result._2, result._3)
          case "flowVar" | "property" | "sessionVar" =>
            // A text result is a lazy handler; the registry transformer from OutputHandler to
            // String runs the script now, so the variable holds text in the output encoding.
            if (result._1.textBased) {
              val transformedDataType = createStringDataType(result._3.getEncoding)
              val transformer = event.getMuleContext.getRegistry.lookupTransformer(DataTypeFactory.create(classOf[OutputHandler]), transformedDataType)
              targetSplit(0) match {
                case "flowVar" =>
                  event.getMessage.setInvocationProperty(targetSplit(1), transformer.transform(result._2).asInstanceOf[String], transformedDataType)
                case "property" =>
                  event.getMessage.setOutboundProperty(targetSplit(1), transformer.transform(result._2).asInstanceOf[String], transformedDataType)
                case "sessionVar" =>
                  event.getMessage.setProperty(targetSplit(1), transformer.transform(result._2).asInstanceOf[String], PropertyScope.SESSION, transformedDataType)
              }
            } else {
              // Non-text results were already computed and are stored as-is with their class-based
              // data type.
              targetSplit(0) match {
                case "flowVar" =>
                  event.getMessage.setInvocationProperty(targetSplit(1), result._2, result._3)
                case "property" =>
                  event.getMessage.setOutboundProperty(targetSplit(1), result._2, result._3)
                case "sessionVar" =>
                  event.getMessage.setProperty(targetSplit(1), result._2, PropertyScope.SESSION, result._3)
              }
            }
        }
      }
    }
    event
  }

  def createStringDataType(encoding: String): DataType[String] = {
    val dataType = DataTypeFactory.create(classOf[String])
    dataType.setEncoding(encoding)
    dataType
  }

  def execute(ast: DocumentNode, readers: Map[String, Reader], variableContext: Map[String, Value], defaultEncoding: String): (Module, Any, DataType[_]) = {
    val engine = new Engine(ast)
    // Every script needs an output directive; without one a RuntimeException is thrown.
    if (engine.getOutput.isDefined) {
      val outputDirectiveNode: OutputDirectiveNode = engine.getOutput.get
      val outputMimeType = outputDirectiveNode.mime.mime
      val maybeOutputModule: Option[Module] = ModuleManager.byContentType(outputMimeType)
      // A mime type with no registered module fails at the directive's source location.
      if (!maybeOutputModule.isDefined) {
        throw new InvalidMimeTypeException(outputMimeType, outputDirectiveNode.location())
      }
      val outputModule = maybeOutputModule.get
      // Text based output is written lazily through an OutputHandler
      if (outputModule.textBased) {
        // The encoding named by the directive, or else the message's encoding.
        val encodingName: String = getOutputEncoding(defaultEncoding, outputDirectiveNode)
        val dataType = createDataType(outputMimeType, encodingName)
        (outputModule, new WeaveOutputHandler(engine, outputModule, readers, variableContext, encodingName), dataType)
      } else {
        try {
          // Engine errors with a location are rewrapped as WeaveExecutionException.
          val result = engine.execute(readers, variableContext)
          (outputModule, result._1, DataTypeFactory.create(result._1.getClass))
        } catch {
          case e: LocatableException =>
            throw new WeaveExecutionException(e)
        }
      }
    }
    else {
      throw new RuntimeException("No output directive found")
    }
  }

  def getOutputEncoding(defaultEncoding: String, outputDirectiveNode: OutputDirectiveNode): String = {
    // Option keys and values are evaluated with a null context; for an encoding option of "UTF-16"
    // the result is "UTF-16", otherwise defaultEncoding is used.
    val encoding = outputDirectiveNode.options match {
      case Some(options) => options.find {
        x => x._1.evaluate(null).asInstanceOf[String] == Module.ENCODING_OPTION
      }
      case None => None
    }
    encoding match {
      case Some(option) => option._2.evaluate(null).toString
      case None => defaultEncoding
    }
  }

  def createDataType(outputMimeType: String, encodingName: String): DataType[OutputHandler] = {
    // The data type carries the script's output mime, so later consumers see the real format
    // instead of a generic handler.
    val dataType: DataType[OutputHandler] = DataTypeFactory.create(classOf[OutputHandler], outputMimeType)
    dataType.setEncoding(encodingName)
    dataType
  }

  /**
   * Holds everything needed to run the script later, so no work happens until Mule asks for the
   * bytes.
   */
  class WeaveOutputHandler(val engine: Engine,
                           val outputModule: Module,
                           val readers: Map[String, Reader],
                           variableContext: Map[String, Value],
                           encodingName: String) extends OutputHandler {
    override def write(muleEvent: MuleEvent, outputStream: OutputStream): Unit = {
      try {
        // The writer targets the stream Mule supplies, so output is streamed instead of buffered
        // here.
        val writer = outputModule.writer(Some(outputStream))
        writer match {
          // Only writers that accept an encoding receive it; others write in their own fixed
          // encoding.
          case configurableEncodingWriter: ConfigurableEncodingWriter =>
            configurableEncodingWriter.setOption(UnknownLocation, Module.ENCODING_OPTION, encodingName)
          case _ =>
        }
        val result = engine.execute(writer, readers, variableContext)
        // The message's encoding is reset to the charset the engine reports having written.
        muleEvent.getMessage.setEncoding(result._2.name())
      }
      catch {
        case e: LocatableException =>
          throw new WeaveExecutionException(e)
      }
    }
  }

}
