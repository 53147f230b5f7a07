// Stand-in for the Weave engine, which is not to be had: see README.
package com.garletia.weave.parser.ast.capabilities.location

/**
 * Where something stands: a place in a script, or outside any.
 */
trait Location

/**
 * A line and column of a script, both counted from 1.
 */
case class LineLocation(line: Int, column: Int) extends Location {
  override def toString: String = s"line $line, column $column"
}
