/*
 * Turns WS-Addressing headers into one correlator string and stores it as a message context
 * property, for use in an Axis handler chain. On the server request path it reads the request
 * addressing headers: it takes the first RelatesTo URI if there is one, and otherwise the
 * MessageID. On the client response path it reads only the RelatesTo entries of the response
 * headers. Either path is skipped when the suppress property is "true" in any case, and both end
 * by calling stripHeaders on the message. The other callbacks only write debug output.
 */
package com.bradetec.ws.axis.handlers;

import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.MessageID;
import org.apache.axis.message.addressing.RelatesTo;

// Copies the WS-Addressing message exchange correlator into a message context property
public class AddressingToJMSHandler extends UniversalHandler {
    @Override
    public void handleClientRequest(MessageContext mc) throws AxisFault {
        debug("AddressingToJMSHandler:handleClientRequest" + mc.hashCode());
    }

    @Override
    public void handleClientResponse(MessageContext mc) throws AxisFault {
        debug("AddressingToJMSHandler:handleClientResponse" + mc.hashCode());
        // Returning here also skips stripHeaders, so a suppressed message is left exactly as it
        // arrived.
        if (suppressWSA(mc)) return;
        try {
            // If this property is absent, ah is null, the evaluator returns null and no correlator
            // property is set.
            AddressingHeaders ah = (AddressingHeaders) mc.getProperty("org.apache.axis.message.addressing.RESPONSE.HEADERS");
            String corr = evaluateRelatesToMessageExchangeCorrelator(ah);
             // Set the return side
            if(corr != null) {
                mc.setProperty("COM_SONIC_WS_MESSAGEEXCHANGE_CORRELATOR", corr);
            }
            stripHeaders(mc.getResponseMessage());
       }
        catch(SOAPException se) {
            // A SOAPException from stripHeaders is rethrown as an AxisFault that carries only the
            // exception's toString text.
            throw new AxisFault(se.toString());
        }
    }

    @Override
    public void handleServerRequest(MessageContext mc) throws AxisFault {
        debug("AddressingToJMSHandler:handleServerRequest" + mc.hashCode());
        if (suppressWSA(mc)) return;
        try {
            AddressingHeaders ah = (AddressingHeaders) mc.getProperty("org.apache.axis.message.addressing.REQUEST.HEADERS");
            String corr = evaluateRelatesToMessageExchangeCorrelator(ah);
            if(corr == null) {   // Then no wsa:RelatesTo -> this is the "forward" side
                corr = evaluateInitialMessageExchangeCorrelator(ah);
            }
            if(corr != null) {
                mc.setProperty("COM_SONIC_WS_MESSAGEEXCHANGE_CORRELATOR", corr);
            }
            stripHeaders(mc.getRequestMessage());
       }
        catch(SOAPException se) {
            throw new AxisFault(se.toString());
        }
    }

    @Override
    public void handleServerResponse(MessageContext mc) throws AxisFault {
        debug("AddressingToJMSHandler:handleServerResponse" + mc.hashCode());
    }

    @Override
    public void onFault(MessageContext mc) {
        debug("AddressingToJMSHandler:onFault:" + mc.hashCode());
    }

    // Intentionally empty: handled headers are left in place
    public void stripHeaders(Message m) throws AxisFault, SOAPException {
    }

    /**
     * Returns the URI of the first RelatesTo entry, ignoring any later ones; it returns null when
     * the headers are absent or the list is null or empty.
     */
    private String evaluateRelatesToMessageExchangeCorrelator(AddressingHeaders ah) {
        if(ah != null) {
            List r2l = ah.getRelatesTo();
            if(r2l == null) return null;
            Iterator r2li = r2l.iterator();
            if(r2li.hasNext()) {  // use the first corr
                RelatesTo r2 = (RelatesTo)r2li.next();
                return r2.getURI().toString();
            }
        }

        return null; // no corr
    }

    // Uses the message ID of the request as the correlator
    private String evaluateInitialMessageExchangeCorrelator(AddressingHeaders ah) {
        if(ah != null) {
            // A non-empty RelatesTo list yields null here, so a message never gets its MessageID
            // as correlator while it also relates to another message.
            if((ah.getRelatesTo() != null) && (ah.getRelatesTo().size() > 0)) {  // a return nexus, already has corr
                return null;
            }
            else { // would be a forward nexus - so return corr
                MessageID mid = ah.getMessageID();
                if(mid == null) return null;
                return mid.toString();
            }
        }

        return null;
    }

    /**
     * True only for a String value equal to "true" ignoring case; null or any other string lets
     * addressing be processed, and a non-String value would fail the cast.
     */
    private boolean suppressWSA(MessageContext mc) {
        String p = (String) mc.getProperty("COM_SONIC_WSA_SUPRESS");
        if(p == null) return false;
        if(p.equalsIgnoreCase("true")) return true;
        return false;
    }
}
