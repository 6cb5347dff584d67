package com.bradetec.ws.rm.common;

/**
 * Told of each sent message when its acknowledgement first arrives.
 */
public interface IRMAckListener
{
    /**
     * Receives the wrapper of the sent message whose acknowledgement has arrived.
     */
    public void onAck(ReliableMessageWrapper message);
}
