// Stand-in for the Weave engine, which is not to be had: see README.
package com.garletia.weave.reader.pojo

import com.garletia.weave.parser.ast.capabilities.location.Location

/**
 * A value handed in from Java code under a name, rather than written in a script.
 */
case class JavaLocation(name: String, text: String) extends Location
