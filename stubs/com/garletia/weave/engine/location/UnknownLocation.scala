// Stand-in for the Weave engine, which is not to be had: see README.
package com.garletia.weave.engine.location

import com.garletia.weave.parser.ast.capabilities.location.Location

object UnknownLocation extends Location {
  override def toString: String = "unknown location"
}
