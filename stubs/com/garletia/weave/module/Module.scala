// Stand-in for the Weave engine, which is not to be had: see README.
package com.garletia.weave.module

import java.io.StringReader
import java.util
import java.util.regex.Pattern
import javax.xml.parsers.DocumentBuilderFactory

import com.fasterxml.jackson.databind.ObjectMapper
import com.garletia.weave.engine.exception.ExecutionException
import com.garletia.weave.engine.location.UnknownLocation
import com.garletia.weave.model.values.Value
import com.garletia.weave.parser.ast.capabilities.location.Location
import com.garletia.weave.reader.{Reader, SourceProvider}
import com.garletia.weave.writer.{ConfigurableEncodingWriter, Writer}
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Reads and writes one content type.
 */
trait Module {
  def textBased: Boolean

  def reader(source: SourceProvider): Reader

  def writer(target: Option[Any]): Writer = throw new ExecutionException(UnknownLocation, s"No writer for ${getClass.getSimpleName}")
}

object Module {
  val ENCODING_OPTION = "encoding"
}

object ModuleManager {
  private val modules = Map[String, Module]("application/json" -> JsonModule, "application/java" -> JavaModule, "application/xml" -> XmlModule, "application/csv" -> CsvModule)

  def byContentType(mime: String): Option[Module] = modules.get(mime)
}

class InvalidSourceException(message: String) extends ExecutionException(UnknownLocation, message)

/**
 * Reads the object as it is, and writes the result as Java maps, lists and values.
 */
class JavaModule extends Module {
  override def textBased: Boolean = false

  override def reader(source: SourceProvider): Reader = new Reader {
    override def root(name: String): Value = Value(source.underling)

    override def close(): Unit = {}
  }

  override def writer(target: Option[Any]): Writer = new Writer {
    var result: AnyRef = _

    override def write(value: Any): Unit = result = value.asInstanceOf[AnyRef]
  }
}

object JavaModule extends JavaModule

/**
 * Reads the whole text of its source, once, when its root is first asked for.
 */
abstract class TextReader(source: SourceProvider) extends Reader {

  private lazy val data = {
    val in = source.asInputStream
    val text = try new String(in.readAllBytes(), source.charset) finally in.close()
    try parse(text) catch {
      case e: Exception => throw new ExecutionException(UnknownLocation, s"Invalid input: ${e.getMessage}")
    }
  }

  def parse(text: String): Any

  override def root(name: String): Value = Value(data)

  override def close(): Unit = {}
}

object JsonModule extends Module {
  private val mapper = new ObjectMapper()

  override def textBased: Boolean = true

  override def reader(source: SourceProvider): Reader = new TextReader(source) {
    override def parse(text: String): Any = mapper.readValue(text, classOf[Object])
  }

  override def writer(target: Option[Any]): Writer = new ConfigurableEncodingWriter(target) {
    override def text(value: Any): String = mapper.writeValueAsString(value)
  }
}

/**
 * Elements become maps of their child elements, or the text of those with none.
 */
object XmlModule extends Module {
  override def textBased: Boolean = true

  override def reader(source: SourceProvider): Reader = new TextReader(source) {
    override def parse(text: String): Any = {
      val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)))
      elements(Seq(document.getDocumentElement))
    }
  }

  private def elements(children: Seq[Element]): util.Map[String, Any] = {
    val result = new util.LinkedHashMap[String, Any]()
    children.foreach { element =>
      val nodes = element.getChildNodes
      val inner = (0 until nodes.getLength).map(nodes.item).collect { case child: Element => child }
      result.put(element.getNodeName, if (inner.isEmpty) element.getTextContent else elements(inner))
    }
    result
  }
}

/**
 * Rows become maps by the names of the header line; the option separator splits the columns.
 */
object CsvModule extends Module {
  override def textBased: Boolean = true

  override def reader(source: SourceProvider): Reader = new TextReader(source) {
    private var separator = ","

    override def setOption(location: Location, name: String, value: Any): Unit = {
      if (name == "separator") separator = String.valueOf(value) else super.setOption(location, name, value)
    }

    override def parse(text: String): Any = {
      val lines = text.split("\r?\n").filter(_.nonEmpty)
      val columns = Pattern.quote(separator)
      val header = lines.head.split(columns, -1)
      val rows = new util.ArrayList[Any]()
      lines.tail.foreach { line =>
        val row = new util.LinkedHashMap[String, Any]()
        header.zip(line.split(columns, -1)).foreach(column => row.put(column._1, column._2))
        rows.add(row)
      }
      rows
    }
  }
}
