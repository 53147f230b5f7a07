package com.garletia.weave.mule

import com.garletia.weave.model.values.Value
import com.garletia.weave.reader.Reader

class ReusableReader(reader: Reader, countdown : Int) extends Reader {

  var totalAmount = 0
  override def root(name: String): Value = {
    reader.root(name)
  }

  /**
   * The inner reader closes only on the countdown-th call, e.g. the third for 3; later calls leave
   * it alone.
   */
  override def close(): Unit = {
    totalAmount = totalAmount + 1
    if(totalAmount == countdown)
      reader.close()
  }
}
