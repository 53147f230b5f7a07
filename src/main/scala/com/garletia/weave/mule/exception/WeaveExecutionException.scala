package com.garletia.weave.mule.exception

import com.garletia.weave.engine.exception.LocatableException

/**
 * A script error, with the engine's message and the engine's exception as its cause.
 */
class WeaveExecutionException(ex: LocatableException) extends RuntimeException(ex.getMessage, ex)
