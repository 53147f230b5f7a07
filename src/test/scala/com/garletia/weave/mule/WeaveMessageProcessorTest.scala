/*
 * Runs flows from weave-test-config.xml in one Mule context that the whole class shares: start
 * creates and starts it before any test, and stop disposes it afterwards. run sends a
 * request-response event to a named flow and can adjust the message first. transform builds a bare
 * WeaveMessageProcessor with a single payload script and no input configuration. failure turns the
 * exception that transform throws into a value to assert on.
 */
package com.garletia.weave.mule

import java.io.{ByteArrayInputStream, InputStream, StringReader}
import java.util
import javax.xml.stream.XMLInputFactory

import com.garletia.weave.mule.exception.{InvalidMimeTypeException, WeaveExecutionException}
import org.apache.commons.io.IOUtils
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import org.mule.api.transport.PropertyScope
import org.mule.api.{MuleContext, MuleEvent, MuleMessage}
import org.mule.config.spring.SpringXmlConfigurationBuilder
import org.mule.construct.Flow
import org.mule.context.DefaultMuleContextFactory
import org.mule.transformer.types.DataTypeFactory
import org.mule.{DefaultMuleEvent, DefaultMuleMessage, MessageExchangePattern}

class WeaveMessageProcessorTest {
  import WeaveMessageProcessorTest._

  @Test
  def writesEachTarget(): Unit = {
    // The payload, session and outbound results are checked as JSON text, while the flow variable
    // is checked as a plain string.
    val message = run("targets", map("name" -> "Ada")).getMessage
    assertEquals("{\"name\":\"Ada\"}", message.getPayloadAsString)
    assertEquals("application/json", message.getDataType.getMimeType)
    assertEquals("Ada", message.getInvocationProperty[String]("name"))
    assertEquals("[\"Ada\"]", message.getProperty[String]("session", PropertyScope.SESSION))
    assertEquals("\"Ada\"", message.getOutboundProperty[String]("outbound"))
  }

  @Test
  def callsFlowsPropertiesAndGlobalFunctionsFromAResource(): Unit = {
    assertEquals(map("looked" -> 40, "property" -> "hello", "twice" -> 8), run("functions", Int.box(4)).getMessage.getPayload)
  }

  @Test
  def readsEachKindOfVariableWithItsMimeType(): Unit = {
    // Only the inbound property is set before the flow runs. The expected list holds one value for
    // each kind of variable that the flow reads.
    val result = run("variables", "", _.setProperty("inbound", "{\"v\": \"i\"}", PropertyScope.INBOUND))
    assertEquals(util.Arrays.asList("f", "s", "i", "o", "b"), result.getMessage.getPayload)
  }

  @Test
  def readsWithReaderPropertiesOnlyWhereConfigured(): Unit = {
    // csv yields the string 2 because the CSV reader keeps every cell as text, while json keeps
    // the number 1; raw stays unparsed text.
    val result = run("mime-types", "{\"a\": 1}").getMessage.getPayload
    assertEquals(map("json" -> 1, "csv" -> "2", "raw" -> "a;b\n1;2"), result)
  }

  @Test
  def evaluatesExpressionsAndLeavesAStreamReadable(): Unit = {
    val json = "{\"name\": \"Ada\"}"
    // The payload is a one-shot stream typed as JSON. The last assertion checks that, after the
    // expression has read it, the payload can still be read in full from its start.
    val result = run("expression", "", _.setPayload(new ByteArrayInputStream(json.getBytes), DataTypeFactory.create(classOf[InputStream], "application/json")))
    assertEquals("Ada", result.getMessage.getInvocationProperty[String]("name"))
    assertEquals(json, IOUtils.toString(result.getMessage.getPayload.asInstanceOf[InputStream]))
  }

  @Test
  def readsBytesAndXmlStreamReaders(): Unit = {
    val xml = "<order><item>tea</item></order>"
    // The same XML goes in once as bytes and once as an XMLStreamReader that is already open, and
    // both must yield the item text.
    assertEquals("tea", run("xml", xml.getBytes).getMessage.getPayload)
    assertEquals("tea", run("xml", XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml))).getMessage.getPayload)
  }

  @Test
  def writesTextInTheOutputEncoding(): Unit = {
    // The encoding option of %output sets the data type's encoding. getPayloadAsString decodes
    // with that encoding, so the é must come back intact.
    val message = transform("%output application/json encoding=\"UTF-16\"\n---\n'caf\u00e9'").getMessage
    assertEquals("UTF-16", message.getDataType.getEncoding)
    assertEquals("\"caf\u00e9\"", message.getPayloadAsString)
  }

  @Test
  def failsOnBadScripts(): Unit = {
    // Each script fails at a different step: an unresolved name, a call to a flow that does not
    // exist, a mime type that has no writer, and a script with no header and so no output
    // directive.
    assertEquals(classOf[WeaveExecutionException], failure("%output application/java\n---\nmissing").getClass)
    assertTrue(failure("%output application/java\n---\nlookup('nowhere', 1)").getMessage.contains("nowhere"))
    assertEquals("Invalid mime type text/plain", failure("%output text/plain\n---\n1").asInstanceOf[InvalidMimeTypeException].getMessage)
    assertEquals("No output directive found", failure("1").getMessage)
  }
}

object WeaveMessageProcessorTest {
  /**
   * Assigned once in start and shared by every test, so all tests run against the same started
   * flows.
   */
  var context: MuleContext = _

  @BeforeClass
  def start(): Unit = {
    context = new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder("weave-test-config.xml"))
    context.start()
  }

  @AfterClass
  def stop(): Unit = context.dispose()

  /**
   * A LinkedHashMap keeps the given order for printing. Comparing it with a payload map still
   * checks entries only, because java.util.Map equality ignores order.
   */
  def map(entries: (String, Any)*): util.Map[String, Any] = {
    val result = new util.LinkedHashMap[String, Any]()
    entries.foreach(entry => result.put(entry._1, entry._2))
    result
  }

  /**
   * prepare runs on the message before the event is built, so the flow sees its changes to the
   * payload or properties. By default it does nothing.
   */
  def run(flowName: String, payload: Any, prepare: MuleMessage => Unit = _ => ()): MuleEvent = {
    val flow = context.getRegistry.lookupFlowConstruct(flowName).asInstanceOf[Flow]
    val message = new DefaultMuleMessage(payload, context)
    prepare(message)
    flow.process(new DefaultMuleEvent(message, MessageExchangePattern.REQUEST_RESPONSE, flow))
  }

  def transform(script: String): MuleEvent = {
    val processor = new WeaveMessageProcessor
    processor.setMuleContext(context)
    // The key payload: has an empty name after the scope, which points the single script at the
    // message payload.
    processor.setTransforms(new util.HashMap(util.Collections.singletonMap("payload:", script)))
    processor.setInputConfiguration(new util.HashMap())
    // The xml flow serves only as the event's flow construct; transform calls the processor
    // directly and does not run that flow.
    val flow = context.getRegistry.lookupFlowConstruct("xml")
    processor.process(new DefaultMuleEvent(new DefaultMuleMessage("", context), MessageExchangePattern.REQUEST_RESPONSE, flow))
  }

  def failure(script: String): Throwable = {
    try {
      transform(script)
      // null stands for a script that did not fail. The caller's next call on the result then
      // throws and fails the test.
      null
    } catch {
      case e: RuntimeException => e
    }
  }
}
