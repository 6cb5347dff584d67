package com.bradetec.ws.rm.common;

import javax.jms.Destination;

import org.apache.axis.message.addressing.EndpointReference;

import com.bradetec.ws.rm.policy.RMPolicy;

/**
 * A CreateSequence that was sent and awaits its response; the manager keeps it under the
 * request's wsa:MessageID, which the response names in its RelatesTo.
 */
public class CreateOperationContext
{
    /** the wsa:MessageID of the CreateSequence request, the key the manager keeps this under */
    String m_msgId;

    private EndpointReference m_endpoint;
    private RMPolicy m_policy;
    private long m_expires;
    private Destination m_faultDest;
    private OfferContext m_offerContext;

    /**
     * Nothing is checked or copied. Nulls are stored as given, and the endpoint, policy and offer
     * objects are shared with the caller.
     */
    public CreateOperationContext(EndpointReference endpoint, String msgId, RMPolicy policy, long expires,
                                  Destination faultDest, OfferContext offerContext)
    {
        m_endpoint = endpoint;
        m_msgId = msgId;
        m_policy = policy;
        m_expires = expires;
        m_faultDest = faultDest;
        m_offerContext = offerContext;
    }

    public EndpointReference getEndpoint()
    {
        return m_endpoint;
    }

    public String getMsgId()
    {
        return m_msgId;
    }

    public RMPolicy getPolicy()
    {
        return m_policy;
    }

    /**
     * @return the requested expiry in milliseconds, Long.MAX_VALUE for none
     */
    public long getExpires()
    {
        return m_expires;
    }

    /**
     * @return the internal destination faults of the sequence go to, or null
     */
    public Destination getFaultDest()
    {
        return m_faultDest;
    }

    /**
     * @return the offer made with the request, or null if none was made
     */
    public OfferContext getOfferContext()
    {
        return m_offerContext;
    }
}
