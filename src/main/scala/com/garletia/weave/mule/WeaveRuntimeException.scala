package com.garletia.weave.mule

import org.mule.api.{MessagingException, MuleEvent}

/**
  * Constructs a new exception indicating an error has occurred in the messaging system.
  *
  * @param evt The current message event being worked with when the exception occurred
  */
class WeaveRuntimeException(evt: MuleEvent, message: String) extends MessagingException(evt, new RuntimeException(message)) {

}
