package progress.message.ft;

import progress.message.util.VersionData;
import progress.message.zclient.ClientSecurityContext;

/**
 * What a replication channel needs to take over a converted connection: the
 * session id (the convert token both brokers agreed on), the peer's session
 * version, the security context (with the session key) and the peer's product
 * version.
 */
public final class ReplicationSessionContext
{
    /**
     * All fields are final and set once. The security context is stored as the reference given,
     * not copied.
     */
    private final long m_sessionId;
    private final byte m_peerVersion;
    private final ClientSecurityContext m_csc;
    private final VersionData m_partnerProductVersion;

    public ReplicationSessionContext(long sessionId, byte peerVersion, ClientSecurityContext csc,
                                     VersionData partnerProductVersion)
    {
        m_sessionId = sessionId;
        m_peerVersion = peerVersion;
        m_csc = csc;
        m_partnerProductVersion = partnerProductVersion;
    }

    public long getSessionId()
    {
        return m_sessionId;
    }

    public byte getPeerVerson()
    {
        return m_peerVersion;
    }

    public ClientSecurityContext getSecurityContext()
    {
        return m_csc;
    }

    public VersionData getPartnerProductVersion()
    {
        return m_partnerProductVersion;
    }

    public String toString()
    {
        // The security context is left out, so the session key is never part of this text.
        return "ReplicationSessionContext[id=" + m_sessionId + ", peerVersion=" + m_peerVersion + "]";
    }
}
