package com.garletia.weave.mule.config

/**
 * The scopes that prefix the keys of transforms and input configurations ("scope:name"), and the
 * attributes that name a variable or property.
 */
object WeaveConstants {
  val flowvar = "flowVar"
  val sessionvar = "sessionVar"
  val property = "property"
  val inboundproperty = "inboundProperty"
  val outboundproperty = "outboundProperty"
  val variablename = "variableName"
  val propertyname = "propertyName"
}
