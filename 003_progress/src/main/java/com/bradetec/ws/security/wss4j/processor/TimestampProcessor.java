package com.bradetec.ws.security.wss4j.processor;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.processingresult.TimestampResult;

import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.message.token.Timestamp;
import org.w3c.dom.Element;

/**
 * Processor to process TimeStamp security header tokens.
 */
public class TimestampProcessor extends org.apache.ws.security.processor.TimestampProcessor
{
    /**
     * Holds the wsu:Id of the last handled timestamp; empty if that element had no such attribute.
     */
    private String tsId;

    /**
     * The configuration of the current call; the library keeps its own privately, set only by its
     * handleToken.
     */
    private WSSConfig m_wssConfig;

    private void setWSSConfig(WSSConfig wsc)
    {
        m_wssConfig = wsc;
    }

    /**
     * Rejects an expired timestamp when the configuration asks for strict timestamps.
     */
    public void handleTimestamp(Timestamp timestamp) throws WSSecurityException
    {
        java.util.Calendar expires = timestamp.getExpires();
        if (expires != null && m_wssConfig != null && m_wssConfig.isTimeStampStrict()
            && expires.before(java.util.Calendar.getInstance()))
        {
            throw new WSSecurityException(WSSecurityException.INVALID_SECURITY, "invalidTimestamp",
                new Object[] { "The security semantics of message have expired" });
        }
    }

    /**
     * Checks the Timestamp element, records its result at the front of the
     * result list and remembers its id.
     */
    public void handleToken(Element elem, Crypto crypto, Crypto decCrypto,
            CallbackHandler cb, WSDocInfo wsDocInfo, Vector returnResults, WSSConfig wsc)
            throws WSSecurityException
    {
        DebugObjects.getHandlerDebug().debug("Found Timestamp list element");

        // Applies the supplied configuration before validation, so the timestamp check below uses
        // the caller's settings and not an earlier call's.
        setWSSConfig(wsc);

        Timestamp timestamp = new Timestamp(elem);
        // Validation runs before anything is recorded, so a rejected timestamp throws and leaves
        // the result list unchanged.
        handleTimestamp(timestamp);

        // Add the timestamp result at the front of the results
        returnResults.add(0,
            new TimestampResult(timestamp.getCreated(), timestamp.getExpires()));

        //get the timestamp id
        tsId = elem.getAttributeNS(WSConstants.WSU_NS, "Id");
    }

    /**
     * Get the timestamp id
     * @return timestamp id
     */
    public String getId()
    {
        return tsId;
    }
}
