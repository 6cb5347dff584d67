package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IBrowseToken;

import java.io.Serializable;

/**
 * Identifies a browser the broker keeps open: the id of the client (durable subscription or
 * routing queue) being browsed and the browser's tracking key.
 */
public class BrowseToken implements IBrowseToken, Serializable
{
    static final long serialVersionUID = 5094012383261172664L;

    private long m_clientId;
    private String m_tracking;

    /**
     * The constructor and getters are package-private, so only this package builds a token or
     * reads its fields. Clients hold it opaquely.
     */
    BrowseToken(long clientId, String tracking)
    {
        m_clientId = clientId;
        m_tracking = tracking;
    }

    long getClientId()
    {
        return m_clientId;
    }

    String getTracking()
    {
        return m_tracking;
    }
}
