// Stand-in for the Weave engine, which is not to be had: see README.
package com.garletia.weave.engine.exception

import com.garletia.weave.parser.ast.capabilities.location.Location

/**
 * An error of a script, found while parsing or running it.
 */
class LocatableException(val location: Location, message: String = null) extends RuntimeException(message)

class ExecutionException(location: Location, message: String = null) extends LocatableException(location, message)

class UnknownContentTypeException(location: Location, mime: String) extends ExecutionException(location, s"Unknown content type $mime")
