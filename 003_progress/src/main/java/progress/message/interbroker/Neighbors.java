package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.EStartupFailure;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.client.EGeneralException;
import progress.message.util.LongHashTable;
import progress.message.zclient.Label;

////////////////////////////////////////////////////////////////////
//
//  Responsible for keeping track of who our neighbors are.
//
////////////////////////////////////////////////////////////////////
final class Neighbors implements IBConfigListener
{

////////////////////////////////////////////////////////////////////
//
//  Return the Neighbor data for the specific broker specified. The
//  input is a brokerID, returns null on no data for that broker.
//
////////////////////////////////////////////////////////////////////
    Neighbor getByID(long remote_broker_id)
    {
        // Unsynchronized read; returns null when the broker ID is not a configured neighbor.
        return (Neighbor) m_everyone.get(remote_broker_id);
    }

    synchronized Neighbor getByConnectID(long id)
    {
        return (Neighbor)m_everyone_by_connect_id.get(id);
    }

////////////////////////////////////////////////////////////////////
//
//  Return the collective that the specified remote broker is in.
//  The input is the brokerID of the remote broker
//
////////////////////////////////////////////////////////////////////
    synchronized CollectiveGroup getGroupByID(long id)
    {
        return (CollectiveGroup)m_groups_by_id.get(id);
    }

////////////////////////////////////////////////////////////////////
//
//  Return all the remote brokers that are active.
//
////////////////////////////////////////////////////////////////////
    Neighbor[] getAllActive()
    {
        // Returns the live array itself; activate and disconnect replace it rather than mutate it,
        // so a caller's snapshot stays consistent.
        return m_everyone_active;
    }

////////////////////////////////////////////////////////////////////
//
//  Return all the remote brokers configured.
//
////////////////////////////////////////////////////////////////////
    Neighbor[] getAll()
    {
        // Sized from the table before iterating, so a concurrent add or remove during the loop
        // could leave a null slot or overrun the array.
        Neighbor returnVal[] = new Neighbor[m_everyone.size()];
        int      count       = 0;

        for (Enumeration enu = m_everyone.elements(); enu.hasMoreElements(); )
        {
            Neighbor neighbor = (Neighbor) enu.nextElement();

            returnVal[count++] = neighbor;
        }
        return returnVal;
    }

////////////////////////////////////////////////////////////////////
//
//  Return all CollectiveGroup objects that we know about.
//
////////////////////////////////////////////////////////////////////
    CollectiveGroup[] getAllGroups()
    {
        return m_groups;
    }

////////////////////////////////////////////////////////////////////
//
//  Figures out whether or not to discard the specified message for
//  this particular broker.
//  the input: broker/collective IDs, and routing limit.
//  returns: true if okay to discard, false if not.
//
////////////////////////////////////////////////////////////////////
    public boolean isDiscardMessage(long to_id, long from_id, int rte)
    {
        // Groups are looked up by broker ID; an ID with no group yields null, which okToForward
        // treats as outside any collective.
        return !okToForward((CollectiveGroup)m_groups_by_id.get(from_id),
                            (CollectiveGroup)m_groups_by_id.get(to_id), rte);

    }

    /**
     * Route limit 0 never forwards, 1 forwards only when the destination is outside any
     * collective, 2 when either end is outside one, and any higher value whenever the source is
     * outside or differs from the destination.
     */
    public static boolean okToForward(CollectiveGroup src, CollectiveGroup dest, int rte)
    {
        switch (rte)
        {
        case 0:
            return false;
        case 1:
            return dest == null;
        case 2:
            return src == null  || dest == null;
        default:
            return src == null  || src != dest;
        }
    }
    
////////////////////////////////////////////////////////////////////
//
//  Get all the data initially and populate all tables/objects.
//  Returns true if everything is okay, false if we encountered
//  an error condition that prevented this method from succeeding.
//
////////////////////////////////////////////////////////////////////
    boolean processConfiguration(ConfigConnectionMgr configMgr) throws EStartupFailure
    {
        // Kept for later use by config-change handling and host updates.
        m_configMgr = configMgr;

        try
        {

            // read the configuration from the server.
            processNeighbors(m_configMgr.getConfigBean().getConfiguration(Config.BROKER_NAME));

        }
        catch (EGeneralException e)
        {
            BrokerComponent.getComponentContext().logMessage("Unable to get interbroker configuration from " + InterbrokerConfig.CONFIG_SERVER + ": " + e.getMessage(), e, Config.WARNING);
            // A configuration read failure is logged and reported as false rather than thrown.
            return false;
        }

        // display the data if debug is on.
        if (InterbrokerConfig.DEBUG)
        {
            displayNetworkData(System.out);
        }

        return true;
    }


////////////////////////////////////////////////////////////////////
//
//  Does the work of an agent becoming active.
//
////////////////////////////////////////////////////////////////////
    synchronized void activate(Neighbor n)
    {
        CollectiveGroup cg = n.getGroup();

        // The group, the active array and the neighbor are updated together under this lock so
        // getAllActive never lists a neighbor its group does not.
        cg.activate(n);
        m_everyone_active = CollectiveGroup.appendToArray(m_everyone_active, n);
        n.activate();
    }

////////////////////////////////////////////////////////////////////
//
//  Does the work of an agent becoming disconnected.
//
////////////////////////////////////////////////////////////////////
    void disconnect(Neighbor n)
    {
        // Only an active neighbor is in the active array; the neighbor itself is disconnected
        // either way.
        if(n.isActive())
        {
            synchronized(this)
            {
                CollectiveGroup cg = n.getGroup();

                cg.deactivate(n);
                m_everyone_active = CollectiveGroup.removeFromArray(m_everyone_active, n);
            }
        }
        n.disconnect();
    }

    public synchronized void IBConfigChanged(IBConfigEvent ibce)
    {
        // We want as a result of receiving this config event, to
        //queue up an event that is then passed to processXXX in this
        //class.  This will ensure that the events are process in order
        //in the Interbroker main event loop (similar like transactions)
        //which is important since we are dealing with addition and
        //removal of brokers/collectives.
        boolean interrupted = false;
        // Blocks new config events while a group removal or neighbor removals are pending, so adds
        // cannot interleave with unfinished removals.
        while (m_removingGroup || m_neighborRemovals > 0)
        {
            try
            {
                this.wait();
            }
            catch (InterruptedException e)
            {
               interrupted = true;
            }
        }
        if (interrupted)
        {
            // Restores the interrupt flag that wait() cleared, after the wait loop has finished.
            Thread.currentThread().interrupt();
        }

        Interbroker ib = Interbroker.getInterbroker();
        
        if (ibce instanceof BrokerAddedEvent)
        {
            // An add naming the local broker means this broker joined a collective, so a whole
            // group is added; otherwise a single neighbor joins.
            if (Config.BROKER_NAME.equals(ibce.getBroker()))
            {
                ib.queueEvent(new AddGroupEvent((BrokerAddedEvent)ibce));
            }
            else
            {
                ib.queueEvent(new AddNeighborEvent((BrokerAddedEvent)ibce));
            }
        }
        else if (ibce instanceof BrokerRemovedEvent)
        {
            if (Config.BROKER_NAME.equals(ibce.getBroker()))
            {
                // Must serialise the removal of the local broker from a collective
                // so that we do not process an AddGroupEvent, RemoveNeighborEvent or
                // removal of another broker from the deleted collective, 
                // whilst still cleaning up the last Neighbor or in removeGroup().
                m_removingGroup = true;
                ib.queueEvent(new RemoveGroupEvent((BrokerRemovedEvent)ibce));
            }
            else
            {
                // Must serialise removal of neighbors so that only one occurs at a time.
                // Must wait for removal to complete elsewhere before the local broker 
                // is removed from a collective or another AddGroupEvent
                m_neighborRemovals++;
                ib.queueEvent(new RemoveNeighborEvent((BrokerRemovedEvent)ibce));
            }
        }
        else if (ibce instanceof UpdateBrokerEvent)
        {
            ib.queueEvent(new BrokerHostChangeEvent((UpdateBrokerEvent)ibce));
        }
        else if (ibce instanceof IBDBReinitEvent)
        {
            IBConfigBean bean = m_configMgr.getConfigBean();
            // Copied so the recursive calls below, which change the removal state, do not alter
            // the list being walked.
            CollectiveGroup groups[] = (CollectiveGroup[])m_groups.clone();
            IBConfiguration config = bean.getConfiguration(Config.BROKER_NAME);
            Vector brokers = config.getBrokers();
            Vector hosts = config.getPeerInfos();
            Hashtable brokerHosts = new Hashtable();
            // Assumes the broker and peer-info vectors are parallel: index i of each describes the
            // same broker.
            for (int i = brokers.size()-1; i >= 0; i--)
            {
                brokerHosts.put(brokers.elementAt(i), hosts.elementAt(i));
            }
            Vector cols = config.getCollectives();
            Vector membs = config.getCollectiveMembership();
            Vector oldColls = new Vector();
            String collName = null;
            
            //Getting the list of old collectives
            for (int i = 0; i < groups.length; i++)
            {
                collName = groups[i].getName();
                oldColls.addElement(collName);
                if ( ! cols.contains(collName) )
                {
                    //If an old collective is no longer in the new list
                    //then we fake a remove event for the local broker
                    //to do the work of removing the local broker
                    //from the old collective.
                    if (InterbrokerConfig.DEBUG) {
                        BrokerComponent.getComponentContext().logMessage("Removing: " + Config.BROKER_NAME + " from collective: " + collName, Config.INFO);
                    }
                    // Reentrant call on the same thread; it may wait here until earlier removals
                    // finish, since this method already holds the monitor.
                    IBConfigChanged(new BrokerRemovedEvent(bean,0,0, Config.BROKER_NAME, collName));
                }
            }
            for (int i = 0; i < cols.size(); i++)
            {
                // Collective membership is parallel to the collective list, one member vector per
                // collective index.
                Vector broks = (Vector)membs.elementAt(i);
                int numbroks = broks.size();
                String evtmembs[] = new String[numbroks];
                FTPairPeerInfoHolder evthosts[] = 
                        new FTPairPeerInfoHolder[numbroks];
                for (int j = 0; j < numbroks; j++)
                {
                    evtmembs[j] = (String) broks.elementAt(j);
                    evthosts[j] = 
                        (FTPairPeerInfoHolder) brokerHosts.get(evtmembs[j]);
                }
                if ( ! oldColls.contains( cols.elementAt(i) ) )
                {
                    //If a new collective not found in the old list then 
                    //we will fake an Added Event, so that added collectives
                    //will be added during a DB reinit.
                    if (InterbrokerConfig.DEBUG) {
                        BrokerComponent.getComponentContext().logMessage("Adding: " + Config.BROKER_NAME + " to collective: " + (String) cols.elementAt(i), Config.INFO);
                    }
                    // Synthesized add for the local broker, so a collective that appeared during
                    // reinit goes through the normal AddGroupEvent path.
                    IBConfigChanged(
                        new BrokerAddedEvent(
                                bean, 0, 0, 
                                Config.BROKER_NAME,
                                InterbrokerConfig.INTERBROKER_IB_CONNECT_INFO,
                                (String) cols.elementAt(i), 
                                evtmembs, evthosts));
                }
            }
        }
    }

    void processBrokerHostChange(BrokerHostChangeEvent evt)
    {
        String bname = evt.getBroker();
        FTPairPeerInfoHolder info = evt.getPeerInfo();
        //Assume remote brokers can't change their local component names.
        Neighbor n = getByID(AddrUtil.stringToClientId(bname, "Broker"));
        if (n != null)
        {
            //update this neighbor entry to use the new host/port.
            n.setPeerInfo(evt.getPeerInfo(), true);
        }
        else if (bname.equals(Config.BROKER_NAME))
        {
            //If it is a local broker and the host/port is changing then
            //we will check if the ConfigBean already updated itself by
            //comparing the host/port with local values.  If not then
            //we will let ConfigBean know so it can update itself.
            if (! info.getPrimaryIBConnectUrls().equals(
                     InterbrokerConfig.INTERBROKER_IB_CONNECT_INFO.
                                               getPrimaryIBConnectUrls()) )
            {
                try
                {
                    m_configMgr
                        .getConfigBean()
                            .newBroker(
                                    Config.BROKER_NAME,
                                    InterbrokerConfig.INTERBROKER_IB_CONNECT_INFO);
                }
                catch (IOException e)
                {
                    BrokerComponent.getComponentContext().logMessage("Error communicating with interbroker config server: "+e.getMessage(), e, Config.WARNING);
                }
            }
        }
    }
    
    void processAddNeighbor(AddNeighborEvent evt)
    {
        CollectiveGroup g = findGroup(evt.getCollective());

        // An add for a collective this broker is not in is ignored.
        if (g != null)
        {
            addNeighbor(g, evt.getBroker(), evt.getInfo());
        }
    }


    void processAddGroup(AddGroupEvent evt)
    {
        addGroup(evt.getCollective(), evt.getCollectiveMembers(), evt.getMemberInfos());
    }
    
    void processRemoveNeighbor(RemoveNeighborEvent evt)
    {
        CollectiveGroup g = findGroup(evt.getCollective());

        // No group means nothing to remove, but the pending count raised in IBConfigChanged must
        // still be released and waiters woken.
        if (g == null)
        {
            synchronized ( this )
            {
                m_neighborRemovals--;
                this.notifyAll();
            }
            return;
        }
        // The count is released later, when the queued RemoveNeighborCompleteEvent is processed.
        removeNeighbor( g, evt.getBroker());
    }


    void processRemoveNeighborComplete(RemoveNeighborCompleteEvent evt)
    {
        CollectiveGroup g = findGroup(evt.getCollective());
        long id = AddrUtil.stringToClientId(evt.getBroker(), "Broker");
        Neighbor n =  (Neighbor)m_everyone.get(id);

        synchronized ( this )
        {
            // Table cleanup is deferred to here so the neighbor stays findable until its agents
            // are terminated; the count drops even when nothing was found.
            if (g != null && n != null)
            {
                g.removeNeighbor(n);
                m_everyone.remove(id);
                m_groups_by_id.remove(id);
                m_everyone_by_connect_id.remove(n.getConnectID());
            }
            // Need to serialise the cleanup of any existing neighbor entries with 
            // the removal of the local broker from the collective, so that another
            // Add could not occur in between these events
            m_neighborRemovals--;
            // The last pending neighbor removal finishes a group removal that processRemoveGroup
            // deferred.
            if ( m_neighborRemovals == 0 && m_removingGroup )
            {
                removeGroup( m_removeGroup );
                m_removingGroup = false;
            }
            this.notifyAll();
        }

    }

    void processRemoveGroup(RemoveGroupEvent evt)
    {
        CollectiveGroup g = findGroup(evt.getCollective());

        if (g == null)
        {
            synchronized ( this )
            {
                m_removingGroup = false;
                this.notifyAll();
            }
            return;
        }

        // remove all of the neighbors in no particular order.
        Neighbor membs[] = g.getMembers();

        for (int i = 0; i < membs.length; i++)
        {
            // Counted before each removal so the group is removed only after every
            // RemoveNeighborCompleteEvent has arrived.
            m_neighborRemovals++;
            removeNeighbor(g, membs[i].getName());
        }
        //if  # removals is 0, we can resetup a new collective, else wait
        //for removal of all members first.
        synchronized( this ) 
        {
            // Zero only when the group had no members; otherwise the last completion event removes
            // the group.
            if ( m_neighborRemovals == 0 )
            {
                removeGroup( g );
                m_removingGroup = false;
                this.notifyAll();
            }
            else
                m_removeGroup = g;
        }
    }

////////////////////////////////////////////////////////////////////
//
//  Start up the threads that are responsible for doing outbound
//  connects.
//
////////////////////////////////////////////////////////////////////
    synchronized void initiateContact()
    {
        for (int i = 0; i < m_groups.length; i++)
        {
            Neighbor group[] = m_groups[i].getMembers();

            for (int j = 0; j < group.length; j++)
            {
                group[j].startConnectThread();
            }
        }
        // Neighbors added after this point start their connect thread immediately in addNeighbor.
        m_contactInitiated = true;
    }

    void stopThreads()
    {
        for (Enumeration enu = m_everyone.elements(); enu.hasMoreElements(); )
        {
            Neighbor neighbor = (Neighbor) enu.nextElement();

            neighbor.stopConnectThread();
        }
    }


    private CollectiveGroup findGroup(String name)
    {
        // Linear search by name; the first match wins, and null means not a member of that
        // collective.
        for(int i=0; i<m_groups.length; i++)
        {
            if(m_groups[i].getName().equals(name))
            {
                return m_groups[i];
            }
        }
        return null;
    }

    private synchronized void addNeighbor(CollectiveGroup group, String broker,
                                          FTPairPeerInfoHolder info)
    {
        Neighbor n = new Neighbor(broker, info);

        group.addNeighbor(n);
        long key = n.getID();
        m_everyone.put(key,  n);
        m_groups_by_id.put(key, group);
        m_everyone_by_connect_id.put(n.getConnectID(), n);
        // Before initiateContact the thread is started there instead, so no neighbor starts one
        // twice.
        if (m_contactInitiated)
            n.startConnectThread();
    }

    private void removeNeighbor(CollectiveGroup group, String broker)
    {
        // m_everyone cleanup is performed in processRemoveNeighborComplete()
        long id =  AddrUtil.stringToClientId(broker, "Broker");
        Neighbor n = (Neighbor)m_everyone.get(id);

        if (n != null)
        {
            n.invalidate();
            // Terminate the Broker Agent and the connect agent on this broker
            AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
            reg.terminateClient(id);
            reg.terminateClient(n.getConnectID());
        }
        // unblock InterBroker loop
        Interbroker.getInterbroker().queueEvent(new RemoveNeighborCompleteEvent(group.getName(), broker));

    }

    private void addGroup( String name, String members[], FTPairPeerInfoHolder hosts[])
    {
        AgentRegistrar reg;
        CollectiveGroup g = null;
        reg  = AgentRegistrar.getAgentRegistrar();
        // Held while the group is created and seeded so no subscription added meanwhile is missed
        // or forwarded twice.
        reg.lockSubscriptionTable();
        try
        {
            synchronized ( this )
            {
                g = new CollectiveGroup( name );
                CollectiveGroup newgroups[] = new CollectiveGroup[m_groups.length+1];
                System.arraycopy( m_groups, 0, newgroups, 0, m_groups.length );
                newgroups[m_groups.length] = g;
                // Copy-on-write so readers of the old array are unaffected.
                m_groups = newgroups;
            }

            // Collect existing subscriptions and add them to the new collective.
            // Filter those depending on the routing label
            Enumeration enu = reg.getAllSubscriptions();
            while (enu.hasMoreElements())
            {
                BrokerSubscription bs = (BrokerSubscription)enu.nextElement();
                Label lab = bs.getLabel();
                int rte = lab.getRouteLimit();
                // The subscriber's own group is the source; the new group is the destination,
                // under the same route limit rule as message forwarding.
                if (okToForward(getGroupByID(bs.getClientId()), g,rte))
                {
                   // Add it with guaranteed flag set to true
                   lab = Interbroker.markLabelGuaranteedForNonDurableFT(lab,
                                                                     bs.getClient(),
                                                                     bs.getSubject(),
                                                                     true);
                    g.addSubscription(bs.getSubject(), lab);
                    if (InterbrokerConfig.DEBUG)
                        BrokerComponent.getComponentContext().logMessage("forwarded "+bs + " to "+g, Config.INFO);
                }
                else if (InterbrokerConfig.DEBUG)
                    BrokerComponent.getComponentContext().logMessage("did *not* forward "+bs + " to "+g, Config.INFO);
            }
        }
        finally
        {
           reg.unlockSubscriptionTable();
        }

        //add neighbors, skipping the local broker
        for (int i = 0; i < members.length; i++)
        {
            // The member list includes the local broker, which is not its own neighbor.
            if (!Config.BROKER_NAME.equals(members[i]))
                addNeighbor(g, members[i], hosts[i]);
        }

    }

    private synchronized void removeGroup(CollectiveGroup g)
    {
        // Matched by identity; a group not present leaves the array unchanged.
        for (int i = 0; i < m_groups.length; i++)
        {
            if (m_groups[i] == g)
            {
                CollectiveGroup newgroups[] = new CollectiveGroup[m_groups.length - 1];
                System.arraycopy(m_groups, 0, newgroups, 0, i);
                System.arraycopy(m_groups, i + 1, newgroups, i, m_groups.length - i - 1);
                m_groups = newgroups;
                return;
            }
        }
    }

    /**
     * Reads relevant data about the network from the Interbroker config bean
     * @throws EGeneralException if unable to get the data from the config bean.
     */
    private void processNeighbors(IBConfiguration config) throws EGeneralException
    {
        //fill up all the brokers first.
        Vector brokers = config.getBrokers();
        Vector infos = config.getPeerInfos();

        // Broker names and peer infos are parallel vectors indexed alike.
        for (int i = brokers.size()-1; i >= 0; i--)
        {
            // The local broker is not its own neighbor.
            if (Config.BROKER_NAME.equals(brokers.elementAt(i)))
                continue;
            Neighbor n = new Neighbor((String)brokers.elementAt(i),
                    (FTPairPeerInfoHolder)infos.elementAt(i));
            m_everyone.put(n.getID(), n);
            m_everyone_by_connect_id.put(n.getConnectID(), n);
        }

        Vector temp = new Vector();
        Vector cols = config.getCollectives();
        Vector membs = config.getCollectiveMembership();
        m_groups = new CollectiveGroup[cols.size()];

        for (int i = 0; i < m_groups.length; i++)
        {
            String gname = (String)cols.elementAt(i);
            Vector gmembs = (Vector)membs.elementAt(i);

            for (int j = gmembs.size()-1; j >= 0; j--)
            {
                String bname = (String)gmembs.elementAt(j);
                Neighbor n = (Neighbor)m_everyone.get( AddrUtil.stringToClientId(bname, "Broker"));
                // An unknown member is logged and left out of the group instead of failing
                // startup.
                if (n == null)
                    BrokerComponent.getComponentContext().logMessage("Cluster " + gname + " has unknown member " + bname, Config.WARNING);
                else
                    temp.addElement(n);
            }
            m_groups[i] = new CollectiveGroup(gname, temp);
            // The vector is reused per collective, so CollectiveGroup must not hold on to it.
            temp.setSize(0);
        }
        //also register the group lookup by member ID
        for (int i = 0; i < m_groups.length; i++)
        {
            Neighbor na[] = m_groups[i].getMembers();
            for (int j = 0; j < na.length; j++)
            {
                // A broker in several collectives is mapped to the last one processed.
                m_groups_by_id.put(na[j].getID(), m_groups[i]);
            }
        }
    }

    /**
     * Some nice formatting for displaying the network data.
     */
    private void displayNetworkData(PrintStream out)
    {
        out.println(prAccessor.getString("STR067"));

        for (int i = 0; i < m_groups.length; i++)
        {
            out.println(m_groups[i].toString());
        }
    }


    private LongHashTable m_groups_by_id =  new LongHashTable(); // keys are ids of AgentClients
    private LongHashTable m_everyone =  new LongHashTable(); // keys are broker IDs
    private LongHashTable m_everyone_by_connect_id =  new LongHashTable(); // keys are connect IDs
    private CollectiveGroup m_groups[] = null;
    /**
     * Never null, so getAllActive callers can iterate without checking.
     */
    private Neighbor        m_everyone_active[] = new Neighbor[0];   // start with none active.

    private boolean   m_removingGroup;  // Indicates whether groups and nbr removals are being serialised
    /**
     * Set only while a group removal waits for its neighbor removals to finish.
     */
    private CollectiveGroup m_removeGroup;
    private int m_neighborRemovals;  //  Keep track of number of Neighbor removals still pending.

    private ConfigConnectionMgr m_configMgr;

    // Keep track of the handling of interbroker configuration changes
    private boolean           m_contactInitiated = false; // set to true when contact is initiated
}
