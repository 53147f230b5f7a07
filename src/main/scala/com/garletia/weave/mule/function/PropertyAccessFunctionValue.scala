/*
 * Looks the first argument, as a string, up through the SpringPropertiesUtil object held in the
 * registry; any further arguments are ignored.
 */
package com.garletia.weave.mule.function

import com.garletia.weave.model.values.Value
import com.garletia.weave.mule.properties.SpringPropertiesUtil
import org.mule.api.MuleContext

/**
 * p(name): the application's property of that name.
 */
case class PropertyAccessFunctionValue(muleContext: MuleContext) extends Value {
  override def call(arguments: Seq[Any]): Any = {
    muleContext.getRegistry.lookupObject(classOf[SpringPropertiesUtil]).getPropertyValue(String.valueOf(arguments.head))
  }
}
