// Stand-in for the Weave engine, which is not to be had: see README.
package com.garletia.weave.model.values

import com.garletia.weave.engine.exception.ExecutionException
import com.garletia.weave.engine.location.UnknownLocation

/**
 * A value that a script reaches by name: data, an object whose names are selected, or a function.
 */
trait Value {

  /**
   * What the script sees: the data held, or this value itself where it selects or calls.
   */
  def evaluate: Any = this

  def select(name: String): Any = null

  def call(arguments: Seq[Any]): Any = throw new ExecutionException(UnknownLocation, s"$this is not a function")
}

object Value {
  def apply(data: Any): Value = new Value {
    override def evaluate: Any = data
  }
}
