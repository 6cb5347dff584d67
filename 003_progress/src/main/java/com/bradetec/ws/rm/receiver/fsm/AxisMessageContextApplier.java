package com.bradetec.ws.rm.receiver.fsm;

import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;

/**
 * Gives access to the protected static setCurrentMessageContext
 * method of AxisClient.
 */
class AxisMessageContextApplier extends AxisClient
{
  /**
   * Makes the given context the current Axis message context.
   * @param mc MessageContext to apply
   */
  static void applyCurrentMessageContext( MessageContext mc)
  {
    //setCurrentMessageContext is defined as protected static in 
    //org.apache.axis.client.AxisClient.
    setCurrentMessageContext(mc);
  }
}
