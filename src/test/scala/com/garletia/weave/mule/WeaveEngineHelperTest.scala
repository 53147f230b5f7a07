/*
 * Tests WeaveEngineHelper without a Mule context. Inputs are matched by name to the script's
 * %input directives, and an input's own mime type overrides its directive. An input with neither a
 * mime type nor a matching directive is refused, and so is one whose content type no module
 * handles.
 */
package com.garletia.weave.mule

import java.nio.charset.StandardCharsets.UTF_8
import java.util

import com.garletia.weave.engine.exception.UnknownContentTypeException
import org.junit.Assert._
import org.junit.Test

class WeaveEngineHelperTest {

  /**
   * Both inputs are declared as JSON, so the customer input can only be read as a Java map because
   * its own mime type wins.
   */
  private val script = "%dw 1.0\n%input order application/json\n%input customer application/json\n%output application/json\n---\n{ item: order.item, customer: customer.name }"

  @Test
  def executesWithTheMimeOfTheInputOrOfItsDirective(): Unit = {
    val customer = util.Collections.singletonMap("name", "Ada")
    val output = WeaveEngineHelper.execute(script, util.Arrays.asList(new Input("{\"item\": \"tea\"}", "order", null), new Input(customer, "customer", "application/java")))
    assertEquals("{\"item\":\"tea\",\"customer\":\"Ada\"}", output.content)
    assertEquals(UTF_8, output.charset)
    assertEquals("application/json", output.mime)
  }

  @Test
  def writesTheParsedTree(): Unit = {
    // The expected text follows Engine.tree: each node becomes a map from its kind to the list of
    // its parts. A script with no header therefore gives an empty header list ahead of the body.
    assertEquals("{\"DocumentNode\":[[],{\"SelectorNode\":[{\"NameNode\":[\"payload\"]},\"a\"]}]}", WeaveEngineHelper.ast("payload.a", "application/json"))
  }

  @Test
  def refusesInputsWithoutAKnownMime(): Unit = {
    try {
      WeaveEngineHelper.execute(script, util.Arrays.asList(new Input("{}", "other", null)))
      fail()
    } catch {
      case e: RuntimeException => assertEquals("Input other does not have a mime type declared and no input directive with same name was found.", e.getMessage)
    }
    try {
      // text/plain is refused because ModuleManager knows only the JSON, Java, XML and CSV content
      // types.
      WeaveEngineHelper.execute(script, util.Arrays.asList(new Input("{}", "order", "text/plain")))
      fail()
    } catch {
      case e: UnknownContentTypeException => assertEquals("Unknown content type text/plain", e.getMessage)
    }
  }
}
