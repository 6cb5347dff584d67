/*
 * Result of IBConfigBeanCache.getConfiguration: broker names and peer infos at matching positions,
 * collective names, and, at each collective's position, a Vector of its member names.
 */
package progress.message.interbroker;

import java.io.Serializable;
import java.util.Vector;

public final class IBConfiguration
	   implements Serializable
{
    private Vector m_brokers;
    private Vector m_peerInfos;
    private Vector m_collectives;
    private Vector m_membership;

    /**
     * The vectors are stored as passed, without copying.
     */
    public IBConfiguration(Vector brokers,
			   Vector peerInfos,
			   Vector collectives,
			   Vector membership)
    {
	m_brokers = brokers;
	m_peerInfos = peerInfos;
	m_collectives = collectives;
	m_membership = membership;
    }

    public Vector getBrokers()
    {
	return m_brokers;
    }

    public Vector getPeerInfos()
    {
	return m_peerInfos;
    }

    public Vector getCollectives()
    {
	return m_collectives;
    }

    public Vector getCollectiveMembership()
    {
	return m_membership;
    }
}
