/*
 * Keeps the broker's routing table of globals, keyed by each RouteInfo's hash name. An entry from
 * a remote node is a single RouteInfo. An entry from the local node heads a singly linked chain,
 * joined through getNext/setNext, with one RouteInfo per broker. setRoute adds an entry, or
 * replaces one when the update is newer or equally new with fewer hops. removeRoute drops an entry
 * when the removal is not older. getRoute looks up a name and, for a local chain, moves the first
 * broker whose node holder is not failed to the head.
 */
package progress.message.gr;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.Config;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

public class RouteTable extends DebugObject
{
    /**
     * Maps each hash name to its head RouteInfo; for the local node, further broker instances of
     * the same global hang off the head through getNext.
     */
    Hashtable m_hash = new Hashtable();
    /**
     * Node holders keyed by node name concatenated with broker name, which is how getRoute builds
     * its key; the constructor keeps the caller's table by reference, and getRoute reads it
     * lazily.
     */
    Hashtable m_nodeTable = null;
    /**
     * Compared with each RouteInfo's node name to decide whether a name is stored as a per-broker
     * chain or as a single entry.
     */
    String    m_localNodeName = Config.ROUTING_NODE_NAME;

    //Return codes for the setRoute method
    public static final int ADD             = 0;
    public static         int REPLACE       = 1;

    public static final int REPLACEBROKER   = 2;
    public static         int REMOVE        = 3;
    public static final int IGNORE          = 4;

    /**
     * Debug output gets a name only when global debugging is on.
     */
    public RouteTable(Hashtable node_hashtable)
    {
	    super(DebugState.GLOBAL_DEBUG_ON ? "RouteTable" : null);
	m_nodeTable = node_hashtable;
    }

    //Adds a new route or replaces a less-recent route
    public synchronized int setRoute(RouteInfo ri_new, RouteNodeHolder rnh_old)
    {
        boolean sameNode = false;
        RouteInfo ri_last = null;
        RouteInfo ri_prev = null;
        RouteNodeHolder rnh = null;

        String hash_name = ri_new.getHashName();
        ri_prev = (RouteInfo)m_hash.get(hash_name);

        // When the caller supplies a holder and the name is already known, the holder takes the
        // remote broker of the current head's node holder; this reads the head, before any walk by
        // broker.
        if (rnh_old != null && ri_prev != null)
        {
          if ((rnh = ri_prev.getRemoteNode()) != null)
              rnh_old.setRemoteBroker(rnh.getRemoteBroker());
        }

        //If the global isn't in the route table, add the entry the first time the global is seen.
        if (ri_prev == null)
        {
            if (DEBUG)
           {
	       if (m_localNodeName.equals(ri_new.getNodeName()))
                    debug("setRoute: Added a new local global: (" + ri_new.getGlobalName() + ", " + ri_new.getNodeName() + ", " + ri_new.getBrokerName() + ")");
                else
                    debug("setRoute: Added a new remote global: (" + ri_new.getGlobalName() + ", " + ri_new.getNodeName() + ")");
            }

            // Clearing next keeps a reused RouteInfo from bringing a stale chain into the table.
            ri_new.setNext(null);
            m_hash.put(hash_name, ri_new);
            return ADD;
        }

        // The pending-reconcile mark on the head is cleared for any update to a known name, even
        // one that ends as IGNORE below.
        ri_prev.clearReconcilePending();

        if (m_localNodeName.equals(ri_new.getNodeName()))
        {
            sameNode = true;

            // Walks the chain to the instance from the same broker, keeping ri_last as its
            // predecessor; ri_prev ends null when no broker matches.
            while ((ri_prev != null) && (!ri_prev.getBrokerName().equals(ri_new.getBrokerName())))
            {
                ri_last = ri_prev;
                ri_prev = ri_prev.getNext();
            }

            //If this broker has no instance of the local global yet, append it to the list.
            if (ri_prev == null)
            {
                if (DEBUG)
                    debug("setRoute: Added a new local global: (" + ri_new.getGlobalName() + ", " + ri_new.getNodeName() + ", " + ri_new.getBrokerName() + ")");

                ri_new.setNext(null);
                // ri_last cannot be null here: the head existed and did not match, so the loop ran
                // at least once and ri_last is now the tail.
                ri_last.setNext(ri_new);
                return ADD;
            }
        }

        //Once a timestamp is older than the one in the route table, ignore it
        if (ri_new.getTimestamp().before(ri_prev.getTimestamp()))
            return IGNORE;

        //If the timestamps have the same time, only allow switching to a route that is closer.
        if (ri_new.getTimestamp().equals(ri_prev.getTimestamp()) && (ri_new.getHops() >= ri_prev.getHops()))
            return IGNORE;

        //Use the new entry if it was created more recently
        if (sameNode == false)
        {
            // Reaching here means the update won the checks above. For example, with equal
            // timestamps, 2 hops against 3 replaces the entry, while 3 against 3 has already
            // returned IGNORE. For a remote name the whole map value is swapped.
            if (DEBUG)
                debug("setRoute: Replaced a remote global: (" + ri_new.getGlobalName() + ", " + ri_new.getNodeName() + ")");

            m_hash.put(hash_name, ri_new);
        }
        else
        {
            // The new instance takes the old one's place and keeps the brokers that followed it,
            // so the old RouteInfo drops out of the chain.
            ri_new.setNext(ri_prev.getNext());

            // A null predecessor means the matched instance was the head, so the map itself must
            // point at the new one.
            if (ri_last != null)
            {
                if (DEBUG)
                    debug("setRoute: Replaced a local global: (" + ri_new.getGlobalName() + ", " + ri_new.getNodeName() + ", " + ri_new.getBrokerName() + ")");

                ri_last.setNext(ri_new);
            }
            else
            {
                if (DEBUG)
                    debug("setRoute: Replaced a local global in the route table: (" + ri_new.getGlobalName() + ", " + ri_new.getNodeName() + ", " + ri_new.getBrokerName() + ")");

                m_hash.put(hash_name, ri_new);
            }

            ri_prev = null;
        }

        return REPLACE;
    }

    //Removes an entry if it matches an existing entry - only allow those with
    //a timestamp that is not older than the existing one.  Entries from the
    //local node are matched by broker unless ignore_node is set.
    public synchronized int removeRoute(RouteInfo ri, boolean ignore_node)
    {
        // With ignore_node set, even a local-node name is handled like a remote one, so the whole
        // key and every broker instance chained under it are dropped together.
        boolean sameNode = false;
        String hash_name = ri.getHashName();
        RouteInfo ri_prev = (RouteInfo)m_hash.get(hash_name);
        RouteInfo ri_last = null;
        RouteInfo new_first = null;

        if (ri_prev != null)
        {
            //Local entries need to be checked by broker
            if (m_localNodeName.equals(ri.getNodeName()) && (ignore_node == false))
            {
                sameNode = true;
                ri_last = null;

                // Same walk by broker name as in setRoute, leaving ri_last on the predecessor of
                // the match.
                while ((ri_prev != null) && (!ri_prev.getBrokerName().equals(ri.getBrokerName())))
                {
                    ri_last = ri_prev;
                    ri_prev = ri_prev.getNext();
                }

                if (ri_prev == null)
                {
                    if (DEBUG)
                        debug("removeRoute: Didn't find a local global: (" + ri.getGlobalName() + ", " + ri.getNodeName() + ", " + ri.getBrokerName() + ")");

                    return IGNORE;
                }
            }

            //Make sure the received removal is not older than the existing entry
            if (!ri.getTimestamp().before(ri_prev.getTimestamp()))
            {
                // An equal timestamp counts as not older, so a removal carrying the entry's own
                // time still removes it.
                if(DEBUG && ri.getTimestamp().equals(ri_prev.getTimestamp()))
                  debug("***** removeRoute; same timestamp  "+ri.getNodeName()+" "+ri.getGlobalName()+" "+ri.getBrokerName()+"  ri.getTimestamp()= "+ri.getTimestamp().getTime()+" riPrev.getTimestamp()= "+ri_prev.getTimestamp().getTime());

                if (sameNode == false)
                {
                    // Removing the key discards the head and any instances chained after it.
                    m_hash.remove(hash_name);

                    if (DEBUG)
                        debug("removeRoute: Removed a global: (" + ri.getGlobalName() + ", " + ri.getNodeName() + ")");

                    return REMOVE;
                }

                if (ri_last != null)
                {
                    // Unlinks a non-head instance; the head and the map key stay as they are.
                    ri_last.setNext(ri_prev.getNext());

                    if (DEBUG)
                        debug("removeRoute: Removed a local global (not first): (" + ri.getGlobalName() + ", " + ri.getNodeName() + ", " + ri.getBrokerName() + ")");
                }
                else
                {
                    // Removing the head promotes the next broker's instance, or drops the key when
                    // the head was the only instance.
                    new_first = ri_prev.getNext();

                    if (new_first == null)
                    {
                        m_hash.remove(hash_name);

                        if (DEBUG)
                            debug("removeRoute: Removed last instance of a local global: (" + ri.getGlobalName() + ", " + ri.getNodeName() + ", " + ri.getBrokerName() + ")");
                    }
                    else
                    {
                        m_hash.put(hash_name, new_first);

                        if (DEBUG)
                            debug("removeRoute: Removed a local global (first instance): (" + ri.getGlobalName() + ", " + ri.getNodeName() + ", " + ri.getBrokerName() + "). New first instance: (" + new_first.getGlobalName() + ", " + new_first.getNodeName() + ", " + new_first.getBrokerName() + ")");
                    }
                }

                return REMOVE;
            }
        }

        // Reaching here means either the name is unknown or the removal is older than the stored
        // entry.
        if (DEBUG)
        {
            if (ri_prev != null)
                debug("removeRoute: Ignored a global: (" + ri.getGlobalName() + ", " + ri.getNodeName() + ", " + ri.getBrokerName() + ")");
            else
                debug("removeRoute: Didn't find a global: (" + ri.getGlobalName() + ", " + ri.getNodeName() + ", " + ri.getBrokerName() + ")");
        }

        return IGNORE;
    }

    /**
     * Moves ri_new, which getRoute found after failed instances with ri_l as its predecessor, to
     * the head, and sends the failed head ri_first to the tail. Example: for A->B->C with A and B
     * failed, ri_new is C and ri_l is B, and the chain ends as C->B->A.
     */
    private synchronized void updateFailedRoute(RouteInfo ri_new, RouteInfo ri_first, RouteInfo ri_l)
    {
        RouteInfo ri_last = ri_l;
        RouteInfo ri_next = null;
        RouteNodeHolder rnh = null;
        String hash_name = ri_first.getHashName();

        // The unlink must happen before ri_first's next is read. When ri_l is ri_first, as with
        // A->B and ri_new B, A first becomes A->null, so B then takes null instead of pointing at
        // itself and forming a cycle.
        ri_last.setNext(ri_new.getNext());

        if (DEBUG)
            debug("updateFailedRoute: Switched from a failed instance of a local global: (" + ri_first.getGlobalName() + ", " + ri_first.getNodeName() + ", " + ri_first.getBrokerName() + ") to another instance: (" + ri_new.getGlobalName() + ", " + ri_new.getNodeName() + ", " + ri_new.getBrokerName() + ")");

        ri_new.setNext(ri_first.getNext());
        m_hash.put(hash_name, ri_new);
        ri_next = ri_new;

        // Finds the tail of the new chain; ri_first is no longer in it, because the chain now
        // starts at ri_new and continues with what followed ri_first.
        while (ri_next != null)
        {
            ri_last = ri_next;
            ri_next = ri_next.getNext();
        }

        ri_first.setNext(null);
        ri_last.setNext(ri_first);
    }

    /**
     * Returns the head for the name, or null when the name is unknown. For a local-node chain it
     * prefers a working broker: the first instance whose holder is missing or not failed becomes
     * the head and is returned. If every holder is failed, the head comes back unchanged.
     */
    public synchronized RouteInfo getRoute(String hash_name)
    {
        RouteInfo ri_first = (RouteInfo)m_hash.get(hash_name);

        if (ri_first != null)
        {
            if (ri_first.getNodeName().equals(m_localNodeName))
            {
                RouteInfo ri_current = null;
                RouteInfo ri_last = null;
                RouteNodeHolder rnh = null;

                ri_current = ri_first;

                while (ri_current != null)
                {
                    rnh = ri_current.getRemoteNode();

                    if (rnh == null)
                    {
                        // Holders are resolved by node name plus broker name and cached on the
                        // entry, so later lookups skip the node table; a miss stays unresolved and
                        // is retried on the next call.
                        rnh = (RouteNodeHolder)m_nodeTable.get(ri_current.getNodeName().concat(ri_current.getBrokerName()));

                        if (rnh != null)
                            ri_current.setRemoteNode(rnh);
                    }

                    // An instance with no holder counts as usable, so the walk stops there as
                    // well.
                    if ((rnh == null) || (!rnh.getFailed()))
                        break;

                    ri_last = ri_current;
                    ri_current = ri_current.getNext();
                }

                if (ri_current != null)
                {
                    // updateFailedRoute is synchronized on the same table, so calling it while
                    // this lock is held only re-enters the monitor.
                    if (ri_current != ri_first)
                        updateFailedRoute(ri_current, ri_first, ri_last);

                    return ri_current;
                }
                else
                    return ri_first;
            }

            return ri_first;
        }

        return null;
    }

    /**
     * Not synchronized, and yields only the heads stored in the map; other broker instances of a
     * local global are reached through getNext.
     */
    public Enumeration getAll()
    {
        return m_hash.elements();
    }


}
