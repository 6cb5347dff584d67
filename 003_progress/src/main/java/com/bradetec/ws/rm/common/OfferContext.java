package com.bradetec.ws.rm.common;

import org.apache.axis.message.addressing.EndpointReference;

/**
 * What a CreateSequence offered for the return direction: the endpoint the offered sequence's
 * messages come from, its id, and its requested expiry (milliseconds, Long.MAX_VALUE for none).
 * Kept until the CreateSequenceResponse tells whether the offer was accepted.
 */
public class OfferContext
{
    private EndpointReference m_endpoint;
    private String m_id;
    /**
     * Long.MAX_VALUE means no expiry, so adding a start time to it would overflow. Compare against
     * it first.
     */
    private long m_expires;

    /**
     * Values are stored as given, and none of them is checked for null.
     */
    public OfferContext(EndpointReference endpoint, String id, long expires)
    {
        m_endpoint = endpoint;
        m_id = id;
        m_expires = expires;
    }

    public EndpointReference getEndpoint()
    {
        return m_endpoint;
    }

    public String getId()
    {
        return m_id;
    }

    public long getExpires()
    {
        return m_expires;
    }
}
