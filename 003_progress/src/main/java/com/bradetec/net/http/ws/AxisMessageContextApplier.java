package com.bradetec.net.http.ws;

import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;

/**
 * Gives access to the Axis engine's thread-local current message context.
 */
class AxisMessageContextApplier extends AxisClient {

    /**
     * Set this `MessageContext` instance as the current thread-local Axis message context.
     */
    static void applyCurrentMessageContext(MessageContext msgContext) {
        // Calling through the subclass reaches the protected static setter of the Axis engine; the
        // context applies only to the calling thread.
        AxisClient.setCurrentMessageContext (msgContext);
    }
}
