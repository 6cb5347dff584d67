package com.bradetec.ws.axis.handlers;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;

public class NullifyRecorder extends UniversalHandler {

    public NullifyRecorder() {
    }

    @Override
    public void handleClientRequest(MessageContext mc) throws AxisFault {
        fixup(mc.getRequestMessage());
    }

    @Override
    public void handleClientResponse(MessageContext mc) throws AxisFault {
        fixup(mc.getResponseMessage());
    }

    @Override
    public void handleServerRequest(MessageContext mc) throws AxisFault {
        fixup(mc.getRequestMessage());
    }

    @Override
    public void handleServerResponse(MessageContext mc) throws AxisFault {
        fixup(mc.getResponseMessage());
    }

    /**
     * Called when a fault occurs on the client while receiving a response
     */
    @Override
    public void onClientResponseFault(MessageContext mc) {
        debug("NullifyRecorder:onClientResponseFault:" + mc.hashCode());
    }

    /**
     * Called when a fault occurs on the server while receiving a request
     */
    @Override
    public void onServerRequestFault(MessageContext mc) {
        debug("NullifyRecorder:onServetRequestFault:" + mc.hashCode());
    }

    /**
     * Called when a fault occurs on the client while sending the request
     */
    @Override
    public void onClientRequestFault(MessageContext mc) {
        debug("NullifyRecorder:onClientRequestFault:" + mc.hashCode());
    }

    /**
     * Called when a fault occurs on the server while sending the response
     */
    @Override
    public void onServerResponseFault(MessageContext mc) {
        debug("NullifyRecorder:onServerResponseFault:" + mc.hashCode());
    }

    /**
     * Clears the envelope's recorder on each message in both directions; null messages and any
     * failure are ignored.
     */
    public static void fixup(Message m)  throws AxisFault {
        if(m==null) return;
        try {
            SOAPEnvelope env = m.getSOAPEnvelope();
            if(env != null) {
                env.setRecorder(null);
            }
        }
        catch(Exception e) {

        }
    }
}
