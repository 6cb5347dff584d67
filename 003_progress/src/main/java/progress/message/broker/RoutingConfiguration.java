package progress.message.broker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.db.EDatabaseException;
import progress.message.gr.HttpOutboundHelper;
import progress.message.util.AutoVec;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Holds current configuration of all routing connections that this broker
 * will try to maintain open. This object keeps track of all routing
 * configuration listeners and fires changed configuration events. Up this
 * notification, all interested party should go out and do the actual work of
 * creating, destroying or updating connections to the particular broker.
 *
 */
public class RoutingConfiguration extends DebugObject
{
    // An overall configuration X of broker B1 is a simple collections of
    // (B2,R2)
    // pairs, indicating that back broker B2 must be contacted via a routing
    // link R2.

    private Hashtable           m_connectionsByNodeName; // keyed by routing
                                                         // configuration node
                                                         // name, only one
                                                         // routing connection
                                                         // per remote broker

    private AutoVec             m_listeners = new AutoVec();

    private transient AgentRegistrar  m_reg; // needed to build routing links

    private long                m_startTime = 0;

    RoutingConfiguration(AgentRegistrar reg, Vector routes)
            throws EDatabaseException
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "RoutingConfiguration" : null);

        m_reg = reg;
        m_startTime = m_reg.getLogTime();
        addRoutingConfigListener(m_reg.getSubjectSpace());

        m_connectionsByNodeName = new Hashtable();

        if (routes != null)
        {
            // Every initial route is added through setRoutingConnection, so each one fires an
            // event. The subject space is registered just above so that it receives these events.
            for (Enumeration entries = routes.elements(); entries
                    .hasMoreElements();)
            {
                RoutingConnectionInfo r = (RoutingConnectionInfo) entries
                        .nextElement();
                this.setRoutingConnection(r);
            }
            // The caller's vector is emptied after loading, and the table keeps its own clones.
            routes.clear();
        }
    }

    public long getStartTime()
    {
        return m_startTime;
    }

    synchronized RoutingConnectionInfo updateCache(
            RoutingConnectionInfo r)
    {
        return (RoutingConnectionInfo) m_connectionsByNodeName.put(r
                .getRoutingNodeName(), r);
    }

    /**
     * Indicates to the local broker that a routing connection should be made to
     * a remote broker. There is an implicit assumption that nothing changed
     * from the previous values if they had existed before. (Regardless the
     * listeners will still be notified.)
     *
     * @param newRouting
     *            --- refers to routing configuration information for the remote
     *            broker.
     * @return <code>true</code> if previous values have not existed before,
     *         <code>false</code> otherwise.
     */
    public final boolean setRoutingConnection(RoutingConnectionInfo newRouting)
    {
        return setRoutingConnection(newRouting, null);
    }

    /**
     * Same as the previous method; when an HTTP outbound entry is given, it is
     * also added to the HTTP outbound helper.
     */
    public boolean setRoutingConnection(RoutingConnectionInfo route,
            HTTPDirectOutboundEntry httpEntry)
    {
        //
        // make a copy of the incoming route
        //
        RoutingConnectionInfo newRouting = (RoutingConnectionInfo) route.clone();

        //
        // Store the copy; the previous entry for this node, if any, is
        // returned
        //
        RoutingConnectionInfo oldRouting = updateCache(newRouting);

        //
        // Notify the listeners of the change
        //
        fireRoutingConfigEvent(newRouting, oldRouting);

        if (DEBUG)
            debug("Routing Node ==> " + newRouting.getRoutingNodeName()
                    + " is set");
        if (httpEntry != null)
            getHttpHelper().dynamicAddHttpOutboundEntry(httpEntry,
                    newRouting.getRouteType());

        return (oldRouting == null);
    }

    public synchronized boolean deleteRoutingConnection(String routingNodeName)
    {
        boolean success = false;

        RoutingConnectionInfo oldRouting = (RoutingConnectionInfo) m_connectionsByNodeName
                .get(routingNodeName);

        if (oldRouting == null)
            success = false;
        else
        {
            m_connectionsByNodeName.remove(routingNodeName);

            fireRoutingConfigEvent(null, oldRouting);

            // Only non-SONIC routes have an HTTP outbound entry to remove.
            if (oldRouting.getRouteType() != RoutingConnectionInfo.ROUTE_TYPE_SONIC)
            {

                getHttpHelper().deleteHttpOutboundEntry(routingNodeName,
                        oldRouting.getRouteType());
            }

            success = true;

            if (DEBUG)
                debug("Routing Node ==> " + routingNodeName + " is deleted");
        }

        return success;
    }

    public synchronized boolean existsRoutingConnection(String routingNodeName)
    {
        return (m_connectionsByNodeName.get(routingNodeName) != null);
    }

    public synchronized RoutingConnectionInfo getRoutingConnection(
            String routingNodeName)
    {
        RoutingConnectionInfo r = (RoutingConnectionInfo) m_connectionsByNodeName
                .get(routingNodeName);
        if (r == null)
            return null;

        // Returns a copy, so callers cannot change the cached entry in place.
        return (RoutingConnectionInfo) r.clone();
    }

    /**
     * The vector holds the cached objects themselves, not clones.
     */
    public synchronized Vector getRoutingConnections()
    {
        Vector routings = new Vector(m_connectionsByNodeName.size(), 1);

        for (Enumeration entries = m_connectionsByNodeName.elements(); entries
                .hasMoreElements();)
            routings.addElement(entries.nextElement());

        return routings;
    }

    public synchronized void serialize(DataOutput o) throws IOException
    {
        Enumeration entries = m_connectionsByNodeName.elements();
        // Layout: start time, entry count, then each entry. unserialize reads the same order.
        o.writeLong(m_startTime);
        o.writeInt(m_connectionsByNodeName.size());

        while (entries.hasMoreElements())
            ((RoutingConnectionInfo) entries.nextElement()).serialize(o);
    }

    public synchronized void unserialize(DataInput i) throws IOException
    {
        RoutingConnectionInfo routing = null;

        m_startTime = i.readLong();

        int size = i.readInt();
        // Replaces the table without notifying listeners of the removed entries. Each entry read
        // is then added through setRoutingConnection, which fires an add event for it.
        m_connectionsByNodeName = new Hashtable(Math.max(size, 101));

        for (int i2 = 0; i2 < size; i2++)
        {
            routing = new RoutingConnectionInfo();
            routing.unserialize(i);
            setRoutingConnection(routing);
        }
    }

    public final void addRoutingConfigListener(IRoutingConfigListener listener)
    {
        int index = -1;

        synchronized (m_listeners)
        {
            // The listener takes the first free slot. Its index is stored on the listener so
            // removal can clear that slot directly.
            index = m_listeners.getFirstEmpty();
            m_listeners.setElementAt(listener, index);
        }

        listener.setRoutingConfigIndex(index);
    }

    public void removeRoutingConfigListener(
            IRoutingConfigListener listener)
    {
        int index = listener.getRoutingConfigIndex();

        synchronized (m_listeners)
        {
            // A negative index means the listener is not registered, so removal does nothing.
            if (index < 0)
                return;

            // The stored index must point at this same listener, otherwise the registration state
            // is inconsistent.
            if (index >= m_listeners.size()
                    || !listener.equals((IRoutingConfigListener) m_listeners
                            .elementAt(index)))
                throw new EAssertFailure(
                        "Removing routing configuration listener"
                                + " - wrong index (" + index + ")");

            m_listeners.setElementAt(null, index);
        }
        listener.setRoutingConfigIndex(-1);
    }

    private void fireRoutingConfigEvent(RoutingConnectionInfo newRouting,
            RoutingConnectionInfo oldRouting)
    {
        IRoutingConfigListener listener = null;

        // No lock on the listener list here. Slots cleared by removal are null and are skipped.
        int count = m_listeners.size();

        for (int i = 0; i < count; i++)
        {
            listener = (IRoutingConfigListener) m_listeners.elementAt(i);

            if (listener != null)
                listener.IRoutingConfigChanged(newRouting, oldRouting);
        }
    }

    private HttpOutboundHelper getHttpHelper()
    {
        return m_reg.getRouterManager().getHttpHelper();
    }
}
