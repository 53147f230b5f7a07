package com.garletia.weave.mule.value

import com.garletia.weave.model.values.Value
import com.garletia.weave.parser.ast.capabilities.location.Location
import org.mule.api.{MuleContext, MuleMessage}

/**
 * The record variables that the expression language resolves as recordVars for the message.
 */
case class MuleRecordVarPropertyValue(message: MuleMessage, muleContext: MuleContext, location: Location) extends Value {
  override def select(name: String): Any = {
    muleContext.getExpressionLanguage.evaluate[java.util.Map[String, AnyRef]]("recordVars", message).get(name)
  }
}
