/*
 * Wraps a reader so it can be closed repeatedly while it is shared, and only closes the underlying
 * reader on the close call whose count equals countdown.
 */
package com.garletia.weave.mule

import com.garletia.weave.model.values.Value
import com.garletia.weave.reader.Reader

class ReusableReader(reader: Reader, countdown : Int) extends Reader {

  var closeCount = 0
  override def root(name: String): Value = {
    reader.root(name)
  }

  override def close(): Unit = {
    closeCount = closeCount + 1
    // With countdown 3, only the third close reaches the underlying reader; a countdown below 1
    // means it is never closed.
    if(closeCount == countdown)
      reader.close()
  }
}
