/*
 * Each select reads the named property from the message again and builds the configuration key
 * from the companion's map of scope prefixes, so an invocation property named order is looked up
 * as flowVar:order. With a configured mime type, the value goes through a reader of that module.
 * The reader is closed before the result is returned. A mime type that no module handles fails at
 * the given location.
 */
package com.garletia.weave.mule.value

import java.nio.charset.Charset

import com.garletia.weave.engine.exception.UnknownContentTypeException
import com.garletia.weave.model.values.Value
import com.garletia.weave.module.ModuleManager
import com.garletia.weave.mule.config.WeaveConstants
import com.garletia.weave.mule.{WeaveHelper, WeaveInputConfiguration}
import com.garletia.weave.parser.ast.capabilities.location.Location
import org.mule.api.transport.PropertyScope
import org.mule.api.{MuleContext, MuleMessage}

/**
 * The message's properties of one scope. A property whose input configuration ("scope:name") has a
 * mimeType is read with that content type's module, else it is the Java value.
 */
case class MulePropertyAccessorValue(message: MuleMessage, inputConfiguration: Map[String, WeaveInputConfiguration], scope: PropertyScope, muleContext: MuleContext, location: Location) extends Value {

  override def select(name: String): Any = {
    val value: AnyRef = message.getProperty(name, scope)
    val configuration = inputConfiguration.get(MulePropertyAccessorValue.scopeNames(scope) + ":" + name)
    configuration.flatMap(_.mimeType) match {
      // A null property skips parsing even when a mime type is configured, so an absent property
      // selects as null.
      case Some(mimeType) if value != null =>
        val module = ModuleManager.byContentType(mimeType).getOrElse(throw new UnknownContentTypeException(location, mimeType))
        // The message encoding becomes the reader's charset, and the whole configuration is passed
        // on so that its reader settings can apply.
        val reader = WeaveHelper.createReader(value, Charset.forName(message.getEncoding), module, muleContext, configuration)
        // The reader is closed even when evaluating its root throws.
        try reader.root(name).evaluate finally reader.close()
      case _ => value
    }
  }
}

object MulePropertyAccessorValue {
  val scopeNames: Map[PropertyScope, String] = Map(PropertyScope.INVOCATION -> WeaveConstants.flowvar, PropertyScope.SESSION -> WeaveConstants.sessionvar,
    PropertyScope.INBOUND -> WeaveConstants.inboundproperty, PropertyScope.OUTBOUND -> WeaveConstants.outboundproperty)
}
