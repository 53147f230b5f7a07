/*
 * Runs a weave script against a Mule message and returns what the chosen output module's writer
 * produced. Parsed scripts are cached by their source text. The payload gets a reader picked by
 * the message's mime type, and Mule variables, properties and MVEL global functions are exposed to
 * the script as named values. A plain InputStream payload is swapped for a SeekableStream stored
 * back on the message, and a seekable payload is rewound in a finally block after execution.
 * Objects that text-based modules can't read directly become text through transformers in Mule's
 * registry.
 */
package com.garletia.weave.mule

import java.io._
import java.nio.charset.Charset

import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}
import com.garletia.weave.engine.Engine
import com.garletia.weave.engine.ast.DocumentNode
import com.garletia.weave.engine.exception.LocatableException
import com.garletia.weave.mule.exception.WeaveExecutionException
import com.garletia.weave.mule.function.{FlowRefLookupFunctionValue, MVELBridgeFunctionValue, PropertyAccessFunctionValue}
import com.garletia.weave.mule.value.{MulePropertyAccessorValue, MuleRecordVarPropertyValue}
import com.garletia.weave.parser.Parser
import com.garletia.weave.reader.{SourceProvider, SeekableStream, Reader}
import com.garletia.weave.reader.pojo.JavaLocation
import com.garletia.weave.writer.Writer
import com.garletia.weave.engine.location.UnknownLocation
import com.garletia.weave.model.values.Value
import com.garletia.weave.module.{InvalidSourceException, JavaModule, Module, ModuleManager}
import org.apache.commons.logging.LogFactory
import org.mule.api.transformer.Transformer
import org.mule.api.transport.PropertyScope
import org.mule.api.{DefaultMuleException, MuleContext, MuleMessage}
import org.mule.el.mvel.{DelegateVariableResolverFactory, GlobalVariableResolverFactory, MVELExpressionLanguage, MessageVariableResolverFactory}
import org.mule.module.xml.transformer.XmlToOutputHandler
import org.mule.transformer.types.DataTypeFactory

import scala.collection.JavaConversions

object WeaveHelper {

  private val logger = LogFactory.getLog(getClass)

  /**
   * The script text is the key, so identical scripts share one parsed tree; past 1000 entries the
   * cache evicts older ones.
   */
  val mappingsCache: LoadingCache[String, DocumentNode] = CacheBuilder.newBuilder()
                                                                        .maximumSize(1000)
                                                                        .build(new WeaveCacheLoader())

  /**
   * A miss parses through WeaveCacheLoader, and anything the parser throws reaches the caller
   * wrapped in the cache's own exception type.
   */
  def getDocumentNode(transform: String): DocumentNode = {
    mappingsCache.get(transform)
  }

  class WeaveCacheLoader extends CacheLoader[String, DocumentNode] {
    override def load(key: String): DocumentNode = {
      Parser(key).parse()
    }
  }

  /**
   * Only LocatableException is turned into WeaveExecutionException; any other failure propagates
   * unchanged.
   */
  def execute(muleContext: MuleContext, message: MuleMessage, expression: String, outputModule: Module = JavaModule) = {
    val writer: Writer = if (outputModule.isInstanceOf[JavaModule]) {
      //We use the ExecutionClassLoader if weave is executed inside a Mule App context to do the bootstrap
      outputModule.writer(Option(muleContext.getExecutionClassLoader))
    } else {
      outputModule.writer(None)
    }
    // Built outside the try, so errors while building the context are not wrapped.
    val variableContext = createVariableContext(muleContext, message)
    try {
      Engine(getDocumentNode(expression)).execute(writer, Map("payload" -> createPayloadReader(message, muleContext)), variableContext)
      writer.result
    } catch {
      case ex: LocatableException =>
        throw new WeaveExecutionException(ex)
    } finally {
      // By now this may be the SeekableStream that createPayloadReader stored, so rewinding it
      // lets later steps read the payload from the start.
      message.getPayload match {
        case ss: SeekableStream => ss.resetStream()
        case _ =>
      }
    }
  }

  def createPayloadReader(message: MuleMessage, muleContext: MuleContext): Reader = {
    val mimeType: Option[String] = Some(message.getDataType.getMimeType)
    // A mime type with no matching module, such as an unregistered content type, falls back to
    // JavaModule with an info log.
    val payloadModule: Module = (if (mimeType.isDefined) ModuleManager.byContentType(mimeType.get) else None) getOrElse {
      logger.info(s"MimeType was not resolved ${message.getDataType.getMimeType} delegating to java ")
      JavaModule
    }
    // Charset.forName throws if the message encoding is null or not a known charset.
    val charset: Charset = Charset.forName(message.getEncoding)
    val payload = message.getPayload
    // This has to run before createReader so that the reader consumes the replacement stream and
    // not the original.
    val input = replacePayloadIfRequired(message, payload)
    createReader(input, charset, payloadModule, muleContext)
  }

  def replacePayloadIfRequired(message: MuleMessage, payload: AnyRef) = {
    payload match {
      case seekableStream: SeekableStream => seekableStream
      case in: InputStream =>
        //InputStreams are not cached nor repeatable so, we are going to replace the payload
        val streamPayload: SeekableStream = SeekableStream(in)
        // The original data type is reused, so the mime type and encoding stay with the new
        // payload.
        message.setPayload(streamPayload, message.getDataType)
        streamPayload
      case _ => payload
    }
  }

  /**
   * Text-based modules read strings, streams and files directly and anything else through
   * MuleTransformerAwareSourceProvider; other modules get the raw object.
   */
  def createReader(source: Any, charset: Charset, module: Module, context: MuleContext, properties: Option[WeaveInputConfiguration] = None) = {
    val reader =
      if (module.textBased) {
        source match {
          case str: String => module.reader(SourceProvider(str))
          case in: InputStream => module.reader(SourceProvider(in, charset))
          case f: File => module.reader(SourceProvider(f, charset))
          case _ => module.reader(new MuleTransformerAwareSourceProvider(source, charset, context))
        }
      } else {
        module.reader(SourceProvider(source))
      }
    properties match {
      // Each configured key/value pair becomes a reader option, with no source location attached.
      case Some(config) => config.properties.foreach(p => reader.setOption(UnknownLocation, p._1, p._2))
      case None =>
    }
    reader
  }

  def createVariableContext(muleContext: MuleContext, muleMessage: MuleMessage, inputConfiguration: Map[String, WeaveInputConfiguration] = Map()): Map[String, Value] = {
    val language = muleContext.getExpressionLanguage
    // Forced only when a global function is bridged, so a non-MVEL language never reaches the
    // cast, and a language with no global functions never builds the factory.
    lazy val resolverFactory: DelegateVariableResolverFactory = createResolverFactory(language.asInstanceOf[MVELExpressionLanguage], muleMessage, muleContext)
    var defaultContext = Map[String, Value](
      ("lookup", FlowRefLookupFunctionValue(muleContext)),
      ("p", PropertyAccessFunctionValue(muleContext)),
      ("flowVars", new MulePropertyAccessorValue(muleMessage, inputConfiguration, PropertyScope.INVOCATION, muleContext, JavaLocation("flowVars", ""))),
      ("sessionVars", new MulePropertyAccessorValue(muleMessage, inputConfiguration, PropertyScope.SESSION, muleContext, JavaLocation("sessionVars", ""))),
      ("recordVars", MuleRecordVarPropertyValue(muleMessage, muleContext, JavaLocation("recordVars", ""))),
      ("inboundProperties", MulePropertyAccessorValue(muleMessage, inputConfiguration, PropertyScope.INBOUND, muleContext, JavaLocation("inboundProperties", ""))),
      ("outboundProperties", MulePropertyAccessorValue(muleMessage, inputConfiguration, PropertyScope.OUTBOUND, muleContext, JavaLocation("outboundProperties", "")))
    )

    if (language.isInstanceOf[MVELExpressionLanguage]) {
      val functions = language.asInstanceOf[MVELExpressionLanguage].getGlobalFunctions
      import JavaConversions._
      // ++= lets the right side win, so a global function named for example "p" replaces the
      // default property accessor.
      defaultContext ++= (functions mapValues (MVELBridgeFunctionValue(resolverFactory, muleContext.getExecutionClassLoader, _)))
    }
    defaultContext
  }

  def createResolverFactory(mVELExpressionLanguage: MVELExpressionLanguage, muleMessage: MuleMessage, muleContext: MuleContext): DelegateVariableResolverFactory = {
    // Puts the global aliases and functions together with the variables of this one message into a
    // single resolver.
    new DelegateVariableResolverFactory(createGlobalContext(mVELExpressionLanguage, muleContext),
      new MessageVariableResolverFactory(mVELExpressionLanguage.getParserConfiguration, muleContext, muleMessage))
  }

  def createGlobalContext(mVELExpressionLanguage: MVELExpressionLanguage, muleContext: MuleContext): GlobalVariableResolverFactory = {
    new GlobalVariableResolverFactory(mVELExpressionLanguage.getAliases,
      mVELExpressionLanguage.getGlobalFunctions, mVELExpressionLanguage.getParserConfiguration, muleContext)
  }

  /**
   * Produces bytes from objects that have no direct reader, using the transformers in the Mule
   * registry.
   */
  class MuleTransformerAwareSourceProvider(source: Any, val charset: Charset, context: MuleContext) extends SourceProvider {

    override def asInputStream: InputStream = {
      // XMLStreamReader sources first go through the registry's XmlToOutputHandler, then through a
      // registered transformer to String, and the text is encoded in the given charset.
      if (source.isInstanceOf[javax.xml.stream.XMLStreamReader]) {
        val xmlToOutputHandler: XmlToOutputHandler = context.getRegistry.lookupObject(classOf[XmlToOutputHandler])
        if (xmlToOutputHandler == null) {
          throw new DefaultMuleException("Missing transformer XmlToOutputHandler")
        }
        val transform: AnyRef = xmlToOutputHandler.transform(source)
        val fromObject: org.mule.api.transformer.DataType[_] = DataTypeFactory.createFromObject(transform)
        val toStringTransformer: Transformer = context.getRegistry.lookupTransformer(fromObject, DataTypeFactory.create(classOf[String]))
        new ByteArrayInputStream(toStringTransformer.transform(transform).toString.getBytes(charset))
      } else {
        // Byte arrays pass through as they are; the charset is not applied to them.
        if (source.isInstanceOf[Array[Byte]]) {
          return new ByteArrayInputStream(source.asInstanceOf[Array[Byte]])
        }
        // Otherwise the registry must hold a transformer from the source's runtime class to
        // String; if there is none, InvalidSourceException is thrown.
        val sourceDataType = DataTypeFactory.create(source.getClass)
        val targetDataType = DataTypeFactory.create(classOf[String])
        val transformer: Transformer = context.getRegistry.lookupTransformer(sourceDataType, targetDataType)
        if (transformer == null) {
          throw new InvalidSourceException("Invalid input " + source.getClass + " can not be transformed as InputStream.")
        }
        return new ByteArrayInputStream(transformer.transform(source, charset.name()).toString.getBytes(charset))
      }
    }

    /**
     * Returns the wrapped object itself, not a converted copy.
     */
    override def underling: AnyRef = {
      source.asInstanceOf[AnyRef]
    }
  }

}
