/*
 * An execution error that carries a source location and whose message reports the given mime type
 * string.
 */
package com.garletia.weave.mule.exception

import com.garletia.weave.engine.exception.ExecutionException
import com.garletia.weave.parser.ast.capabilities.location.Location

class InvalidMimeTypeException(mimeType : String, location: Location) extends ExecutionException(location) {
  /**
   * Built on each call from the constructor argument, so "text/x" gives "Invalid mime type
   * text/x".
   */
  override def getMessage(): String = s"Invalid mime type $mimeType"
}
