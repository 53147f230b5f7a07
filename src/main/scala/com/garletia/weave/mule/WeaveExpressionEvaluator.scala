/*
 * Lets Mule evaluate expressions named "dw" by running them as transforms through WeaveHelper with
 * the current message.
 */
package com.garletia.weave.mule

import org.mule.api.context.MuleContextAware
import org.mule.api.{MuleContext, MuleMessage}
import org.mule.expression.AbstractExpressionEvaluator

class WeaveExpressionEvaluator extends AbstractExpressionEvaluator with MuleContextAware{

  /**
   * Stays null until Mule calls setMuleContext, so evaluate needs that call first.
   */
  var muleContext: MuleContext = null

  override def evaluate(expression: String, message: MuleMessage): AnyRef = {
    WeaveHelper.execute(muleContext, message, expression)
  }

  override def getName(): String = "dw"

  override def setMuleContext(context: MuleContext): Unit = {
    muleContext = context
  }
}
