/*
 * Exposes the interbroker cluster configuration (brokers, collectives and routing connections)
 * held in an IBConfigBeanCache, and is where changes to it enter. Each change method asks the
 * cache to prepare an event, which checks the request and may throw or return null. newEvent then
 * applies that event to the cache and passes non-routing events to the registered listeners.
 * Public methods synchronize on the bean, so an event's version stamp taken in prepare is still
 * current when processEvent checks it. Two helpers write the cache, or just its routing
 * configuration, into a caller-supplied or new buffer.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.EStartupFailure;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.interbroker.admin.EAlreadyInCluster;
import progress.message.interbroker.admin.EBrokerIsRunning;
import progress.message.interbroker.admin.EBrokerNotIsolated;
import progress.message.interbroker.admin.EClusterNotEmpty;
import progress.message.interbroker.admin.ECycleFormed;
import progress.message.interbroker.admin.EDuplicateClusterName;
import progress.message.interbroker.admin.ENoSuchCluster;
import progress.message.util.server.ByteBufferOutputStream;
import progress.message.zclient.Connection;
import progress.message.broker.Config;

public class IBConfigBean
{
    protected IBConfigBeanCache m_cache;
    protected Vector m_listeners = new Vector();

    /**
     * Builds the bean for this broker; an EGeneralException from construction is logged as a
     * warning and rethrown as EStartupFailure so startup reports it.
     */
    static IBConfigBean createLocalBean(Connection serverConnection)
	throws EStartupFailure
    {
	try {
	    return new IBConfigBean();
	} catch (EGeneralException e) {
	    BrokerComponent.getComponentContext().logMessage(e,
			Config.WARNING);
	    throw new EStartupFailure(
			"Error initializing interbroker config server: " + e);
	}
    }

    /**
     * Seeds the cache from the broker component's peer table and cluster name, so the starting
     * configuration is one collective holding every known peer.
     */
    IBConfigBean()
	throws EDatabaseException
    {
	Hashtable h = BrokerComponent.getBrokerComponent().getPeerInfoTable();
	String clusterName =
	    BrokerComponent.getBrokerComponent().getClusterName();
	m_cache = new IBConfigBeanCache(this, h, clusterName);
    }

    public synchronized void addIBConfigListener(IBConfigListener ibcl)
    {
	m_listeners.addElement(ibcl);
    }

    public synchronized void removeIBConfigListener(IBConfigListener ibcl)
    {
	m_listeners.removeElement(ibcl);
    }

    public synchronized long getStartTime()
    {
	return m_cache.getStartTime();
    }

    public synchronized IBConfiguration getConfiguration(String brokerName)
    {
	return m_cache.getConfiguration(brokerName);
    }

    public synchronized boolean existsBroker(int brokerUid)
    {
	return m_cache.existsBroker(brokerUid);
    }

    public synchronized void newCollective(String name)
	throws EDuplicateClusterName, IOException
    {
	newEvent(m_cache.prepareNewCollectiveEvent(name));
    }

    public synchronized void deleteCollective(String name)
	throws EClusterNotEmpty, IOException
    {
	newEvent(m_cache.prepareCollectiveDeletedEvent(name));
    }

    public synchronized void newBroker(String name,
				       FTPairPeerInfoHolder info)
	throws EDatabaseException, IOException
    {
	newEvent(m_cache.prepareNewBrokerEvent(name, info));
    }

    public synchronized void deleteBroker(String name)
	throws EDatabaseException, EBrokerNotIsolated, EBrokerIsRunning, IOException
    {
	newEvent(m_cache.prepareBrokerDeletedEvent(name));
    }

    public synchronized void addBroker(String collective, String broker)
	throws ENoSuchCluster, EAlreadyInCluster, ECycleFormed,
	       EDatabaseException, IOException
    {
	newEvent(m_cache.prepareBrokerAddedEvent(collective, broker));
    }

    public synchronized void removeBroker(String collective, String broker)
	throws EDatabaseException, IOException
    {
	newEvent(m_cache.prepareBrokerRemovedEvent(collective, broker));
    }

    /**
     * Adds the connection when no entry exists for its node name, otherwise updates it. When
     * setPassword is false, the stored password is first copied into the caller's object, so the
     * update keeps the old password.
     */
    public synchronized void setRouting(RoutingConnectionInfo routing,
					boolean setPassword)
	throws EDatabaseException, IOException
    {
	RoutingConnectionInfo old_rci = m_cache.getRoutingConfig().getRoutingConnection(routing.getRoutingNodeName());

	if(old_rci == null) {
	    newEvent(m_cache.prepareRoutingAddedEvent(routing));
	} else {
	    if(setPassword == false) {
	        routing.setPassword(old_rci.getPassword());
	    }
	    newEvent(m_cache.prepareRoutingUpdatedEvent(routing, setPassword));
	}
    }

    public synchronized void deleteRouting(String routingNodeName)
	throws EDatabaseException, IOException
    {
	newEvent(m_cache.prepareRoutingDeletedEvent(routingNodeName));
    }

    /**
     * Java-serializes the whole cache into out, or into a new buffer when out is null. The cache's
     * routing configuration and parent are transient, so they are not in this stream.
     */
    synchronized ByteBufferOutputStream getSerializedCache(ByteBufferOutputStream out)
        throws IOException
    {
        ByteBufferOutputStream bbos = retrieveBbos(out);
        ObjectOutputStream oos = new ObjectOutputStream(bbos);
        oos.writeObject(m_cache);
        oos.flush();
        return bbos;
    }

    /**
     * Writes only the routing configuration in its own serialize format, the part the cache stream
     * leaves out.
     */
    synchronized ByteBufferOutputStream getSerializedRoutingConfig(ByteBufferOutputStream out)
      throws IOException
    {
	ByteBufferOutputStream bbos = retrieveBbos(out);

	DataOutputStream dos = new DataOutputStream(bbos);

	m_cache.getRoutingConfig().serialize(dos);
	dos.flush();
        return bbos;
    }

    private static ByteBufferOutputStream retrieveBbos(ByteBufferOutputStream out) 
    {
        ByteBufferOutputStream bbos = null;

        if (out == null) 
        {
            bbos = new ByteBufferOutputStream();
        }
        else 
        {
            // reuse out
            bbos = out;
        }
        return bbos;
    }

    /**
     * Routing events stop here, so listeners see only broker and collective changes; reached
     * through newEvent, they run on the caller's thread with the bean lock held.
     */
    protected void fireIBConfigEvent(IBConfigEvent evt)
    {
	if(evt.isRoutingConfigEvent()) {
	    return;
	}

	int count = m_listeners.size();

	for (int i = 0; i < count; ++i) {
	    ((IBConfigListener)m_listeners.elementAt(i)).IBConfigChanged(evt);
	}
    }

    /**
     * A null event means prepare found nothing to do, such as deleting an unknown collective. The
     * processEvent result is ignored, so listeners still hear of an event the cache rejected.
     */
    private void newEvent(IBConfigEvent evt)
	throws EDatabaseException, IOException
    {
	if (evt != null) {
	    m_cache.processEvent(evt);
	    fireIBConfigEvent(evt);
	}
    }
}
