/*
 * Turns a weave XML element into a bean definition for WeaveMessageProcessor, built as a child of
 * its enclosing bean under the property messageProcessor. parseChild gathers script text from
 * set-payload, set-variable, set-session-variable and set-property children into one map, and
 * reader settings from the input-* children into a second map. Both maps use keys shaped
 * "scope:name". Script text comes from a referenced resource when one is named, else from the
 * element's own text. Both maps are set on the builder before postProcess runs.
 */
package com.garletia.weave.mule.config

import com.garletia.weave.mule.{WeaveInputConfiguration, WeaveMessageProcessor}
import org.mule.config.spring.parsers.generic.ChildDefinitionParser
import org.springframework.beans.factory.support.{BeanDefinitionBuilder, ManagedMap}
import org.springframework.beans.factory.xml.ParserContext
import org.springframework.util.xml.DomUtils
import org.w3c.dom.{Attr, Element}

import scala.collection.JavaConverters._
import scala.io.Source

class WeaveDefinitionParser extends ChildDefinitionParser("messageProcessor", classOf[WeaveMessageProcessor]) {

  def toWeaveInputConfiguration(element: Element): WeaveInputConfiguration = {
    // Checking hasAttribute first keeps an absent mimeType as None, instead of whatever
    // getAttribute returns for a missing attribute.
    val mimeType:Option[String] = {
      if (element.hasAttribute("mimeType"))
        Option(element.getAttribute("mimeType"))
      else
        None
    }
    val readerProperties = DomUtils.getChildElementsByTagName(element, "reader-property").iterator()

    // Each reader-property child becomes a name-to-value pair; if two children share a name, toMap
    // keeps the later one.
    val properties = readerProperties.asScala.map(element => {
      val key = element.getAttribute("name")
      val value = element.getAttribute("value")
      (key, value)
    }).toMap
    new WeaveInputConfiguration(properties, mimeType)
  }

  def parseInputConfiguration(element:Element, elementName:String, scope:String, variableName:String, configuration:ManagedMap[String, WeaveInputConfiguration]): Unit = {
    for (variable <- DomUtils.getChildElementsByTagName(element, elementName).asScala) {
      // For example, an input-variable whose name attribute is total gets the key made of the
      // flowvar constant followed by ":total"; a repeated name overwrites the earlier entry.
      configuration.put(s"$scope:" + variable.getAttribute(variableName), toWeaveInputConfiguration(variable))
    }
  }

  override def parseChild(element: Element, parserContext: ParserContext, builder: BeanDefinitionBuilder): Unit = {
    val assembler = getBeanAssembler(element, builder)
    // The flag asks the Mule delegate not to parse these children itself, since this method reads
    // them directly.
    addBeanFlag("org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_RECURSE")

    val transforms = new ManagedMap[String, String]()

    Option(DomUtils.getChildElementByTagName(element, "set-payload")) match {
      case Some(setPayload) =>
        // The payload has no name, so its key is just "payload:", which still fits the
        // "scope:name" shape.
        transforms.put("payload:", contentOrResource(setPayload))
      case _ =>
    }

    parseProperties(element, "set-variable", WeaveConstants.flowvar, WeaveConstants.variablename, transforms)
    parseProperties(element, "set-session-variable", WeaveConstants.sessionvar, WeaveConstants.variablename, transforms)
    parseProperties(element, "set-property", WeaveConstants.property, WeaveConstants.propertyname, transforms)

    builder.addPropertyValue("transforms", transforms)

    val inputs = new ManagedMap[String, WeaveInputConfiguration]

    Option(DomUtils.getChildElementByTagName(element, "input-payload")) match {
      case Some(inputPayload) =>
        inputs.put("payload:", toWeaveInputConfiguration(inputPayload))
      case _ =>
    }

    parseInputConfiguration(element, "input-variable", WeaveConstants.flowvar, WeaveConstants.variablename, inputs)
    parseInputConfiguration(element, "input-session-variable", WeaveConstants.sessionvar, WeaveConstants.variablename, inputs)
    parseInputConfiguration(element, "input-inbound-property", WeaveConstants.inboundproperty, WeaveConstants.propertyname, inputs)
    parseInputConfiguration(element, "input-outbound-property", WeaveConstants.outboundproperty, WeaveConstants.propertyname, inputs)

    builder.addPropertyValue("inputConfiguration", inputs)

    // Runs last, after both maps have been added to the builder.
    postProcess(parserContext, assembler, element)
  }

  def parseProperties(element: Element, childsName: String, scope: String, variableName: String, transforms: ManagedMap[String, String]): Unit = {
    for (variable <- DomUtils.getChildElementsByTagName(element, childsName).asScala) {
      transforms.put(s"$scope:" + variable.getAttribute(variableName), contentOrResource(variable))
    }
  }

  // Reads the referenced resource when a "resource" attribute is present, otherwise the element's text
  private def contentOrResource(el: Element): String = {
    Option(el.getAttributeNode("resource")) match {
      case Some(resource : Attr) =>
        // The resource path is resolved through the reader's resource loader, and the stream is
        // read in full; the finally block closes the source even when reading throws.
        val source = Source.fromInputStream(this.getParserContext.getReaderContext.getReader.getResourceLoader.getResource(resource.getValue).getInputStream)
        try source.mkString finally source.close()
      case _ => el.getTextContent
    }
  }
}
