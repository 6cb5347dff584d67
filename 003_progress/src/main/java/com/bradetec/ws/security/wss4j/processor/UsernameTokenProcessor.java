package com.bradetec.ws.security.wss4j.processor;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.processingresult.SupportingTokenResult;

import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.message.token.UsernameToken;
import org.w3c.dom.Element;

/**
 * Processor to process UsernameToken security header tokens.
 */
public class UsernameTokenProcessor extends org.apache.ws.security.processor.UsernameTokenProcessor
{
    /**
     * Holds the wsu:Id of the last handled token; each call overwrites it.
     */
    private String utId;

    /**
     * Reads the UsernameToken element, records its result at the front of the
     * result list and remembers its id.
     */
    public void handleToken(Element elem, Crypto crypto, Crypto decCrypto,
            CallbackHandler cb, WSDocInfo wsDocInfo, Vector returnResults, WSSConfig wsc)
            throws WSSecurityException
    {
        DebugObjects.getHandlerDebug().debug(this.getClass().getName() + ": Found UsernameToken list element");

        // Parsing happens before the result is added, so a malformed token throws and adds nothing
        // to the result list.
        UsernameToken ut = new UsernameToken(elem);
        // Add the token result at the front of the results
        returnResults.add(0,
                new SupportingTokenResult(ut.getName(), ut.getPassword(),
                        ut.isHashed(), ut.getNonce(), ut.getCreated()));

        utId = elem.getAttributeNS(WSConstants.WSU_NS, "Id");
    }
    
    /**
     * Returns the wsu:Id of the most recently handled token, or null before any call.
     */
    public String getId()
    {
        return utId;
    }
}
