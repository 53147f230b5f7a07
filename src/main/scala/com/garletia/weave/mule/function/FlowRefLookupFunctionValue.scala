/*
 * Lets a script call another flow of the application by name. The first argument names the flow
 * and the second becomes the payload of a new request-response event on that flow. The payload of
 * the event the flow returns is the result of the call.
 */
package com.garletia.weave.mule.function

import com.garletia.weave.engine.exception.ExecutionException
import com.garletia.weave.engine.location.UnknownLocation
import com.garletia.weave.model.values.Value
import org.mule.api.MuleContext
import org.mule.{DefaultMuleEvent, DefaultMuleMessage, MessageExchangePattern}
import org.mule.construct.Flow

/**
 * lookup(flowName, payload): runs the flow of that name on the payload and answers the payload it returns.
 */
case class FlowRefLookupFunctionValue(muleContext: MuleContext) extends Value {
  override def call(arguments: Seq[Any]): Any = {
    val flowName = String.valueOf(arguments.head)
    // Only a Flow construct qualifies, so an unknown name or any other kind of construct fails the
    // script with an ExecutionException that carries the flow name.
    val flow = muleContext.getRegistry.lookupFlowConstruct(flowName) match {
      case flow: Flow => flow
      case _ => throw new ExecutionException(UnknownLocation, s"Flow $flowName was not found")
    }
    val event = new DefaultMuleEvent(new DefaultMuleMessage(arguments(1), muleContext), MessageExchangePattern.REQUEST_RESPONSE, flow)
    flow.process(event).getMessage.getPayload
  }
}
