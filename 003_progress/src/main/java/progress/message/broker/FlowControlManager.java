package progress.message.broker;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Optional;
import java.util.Vector;

import progress.message.broker.gs.GSManager;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

/**
The FlowControlManager keeps, per local destination, the list of clients
that are blocked waiting for space on that destination (or for routes to
come back up).

When space becomes available on a destination, the blocked clients are
resumed in the order they were added, as long as the available space
allows it.
 */
public class FlowControlManager extends DebugObject {
    /**
    Constructor. Initialize the table which will keep track
    of who gets notified first and when.
     */
    FlowControlManager () {
        super( DebugState.GLOBAL_DEBUG_ON ? "FlowControlManager" : null);
        if (DEBUG) {
            debug("Initializing");
        }

        m_destinationTable = new Hashtable();
    }

    /**
    Notifies that space is available on this destination. Clients blocked on
    the destination are resumed in the order they were added, as long as
    there is available space left.

    @param localDestination local destination on which space became available
    @param size amount of space that became available
     */
    void onSpaceAvailable(String localDestination, long size) {
        onSpaceAvailable(localDestination, null, size, false);
    }
    /**
     * When route is set, size is only a nonzero placeholder to enter the loop and is never
     * decremented, so every client freed by that route is resumed in one pass.
     */
    private void onSpaceAvailable(String localDestination, String route,
                          long size, boolean canceledResume) {

        long availablesize = size;

        if (DEBUG)  debug("Notified " + availablesize + " available on " + localDestination);
        BlockedClientList blockedClients = (BlockedClientList)m_destinationTable.get(localDestination);

        Vector listenerList = null;
        int numProcessed = 0;
        int numResumed = 0;

        if (blockedClients != null) {
            synchronized(blockedClients) {
                listenerList = blockedClients.m_listenerList;
                Iterator iter = listenerList.iterator();

                // a cancelled resume (not for a route) adds back
                // the size left over from the previous resumption
                if (canceledResume && route == null) {
                    long prevAvailableSize = blockedClients.m_availableSize;
                    if (prevAvailableSize != -1) {
                        availablesize += prevAvailableSize;
                        if (DEBUG)  debug("Added previous available size " + prevAvailableSize + ", new available size is " + availablesize);
                    }
                }
                if (DEBUG)  debug("Listener list contains " + listenerList.size() + " elements.");
                // resume while there is space left
                while (iter.hasNext() && (availablesize > 0)) {
                    BlockedClient bc = (BlockedClient)iter.next();

                    boolean hasMoreBlocked = false;
                    // A client whose array still names another route stays listed. Only once all
                    // of its entries are null is it resumed with size 0.
                    if (route != null) {
                        if (bc.m_blockedRoutes == null) {
                            // this client is not blocked on any route, leave it
                            continue;
                        }
                        for (int ii = 0; ii < bc.m_blockedRoutes.length; ii++) {
                            if (bc.m_blockedRoutes[ii] != null) {
                                if (route.equals(bc.m_blockedRoutes[ii])) {
                                    // route is available again, so clear it in bc
                                    bc.m_blockedRoutes[ii] = null;
                                }
                                else {
                                    // remaining blocked routes we are still interested in
                                    hasMoreBlocked = true;
                                }
                            }
                        }
                        if (hasMoreBlocked) {
                            // still blocked on other routes
                            continue;
                        }
                    }

                    long sz = bc.m_size;

                    // not enough space left for this client
                    if ((route == null && sz > availablesize)) {

                        // a connected client keeps its place and stops the resumption;
                        // a disconnected one is dropped from the list
                        if (bc.m_listener.isConnected()) {
                            break;
                        }
                    } else {

                        int resumedSize = 0;
                        if (route == null) {
                            resumedSize = bc.m_size;
                        }
                        if (DEBUG) debug("Resuming " + bc.m_listener + " size= " + resumedSize);

                        // The result is empty when the GSRequestSender lock fails. The client then
                        // stays listed and no space is used.
                        Optional<Boolean> onQueueResumeResult = onQueueResume(localDestination, bc, resumedSize);
                        // no result when the lock could not be acquired; keep the client for next time
                        if (!onQueueResumeResult.isPresent()) {
                            // moving on to next listener within same queue
                            continue;
                        }
                        else if (onQueueResumeResult.get().booleanValue()) {
                            // Space is only taken for a resume that returned true. A client that
                            // returned false is still removed from the list, and its space stays
                            // available for the next one.
                            if (route == null) {
                                availablesize -= sz;
                            }
                            numResumed++;
                        }
                    }
                    // Connected clients that do not fit break out of the loop before this point,
                    // so only resumed, rejected or disconnected clients are removed here.
                    iter.remove();

                    numProcessed++;
                }

                // store the left over available size
                if (route == null) {
                    // The leftover is saved only for space passes, so a later cancelled resume can
                    // add to it. For example, 1000 available with clients of 400 and 700 resumes
                    // the first and stores 600.
                    blockedClients.m_availableSize = availablesize;
                }

                if (DEBUG) debug("Resumed " + numResumed + " clients; available= " + availablesize + " numProcessed= " + numProcessed);

            }
        } else if (DEBUG) {
            debug("Listener list did not exist. No blocked clients to try to resume");
        }

        blockedClients = null;

        // If we processed at least one client, see if it's now empty
        if (numProcessed > 0) {
            // This is done outside the list lock, holding only the table lock, and drops the
            // destination only if its list is now empty.
            synchronized(m_destinationTable) {
                removeDestination(localDestination);
            }
        }
    }

    /**
     * The lock, when taken, is released in finally even if onQueueResume throws.
     */
    private Optional<Boolean> onQueueResume(String localDestination, BlockedClient bc, int resumedSize) {
        boolean isGSRequestSender = bc.m_listener instanceof GSManager.GSRequestSender;
        boolean lockSuccessful = false;

        try {
	        if (isGSRequestSender) {
	            lockSuccessful = ( (GSManager.GSRequestSender) bc.m_listener ).lock();

	            if (!lockSuccessful) {
	            	// Failed to acquire the lock, most likely a deadlock; treat as not resumed.
	                SessionConfig.logMessage("LocalDestination:"+ localDestination + ", key: " + bc.m_key + ". Fail to acquire GSRequestSender's lock." +
	                        " Most likely deadlock situation happened. Assumed not able to queue resume.", SessionConfig.getLevelWarning());
	                return Optional.<Boolean>empty();
	            }
	        }

            return Optional.<Boolean>of(bc.m_listener.onQueueResume(bc.m_key, localDestination, resumedSize));
        }
        finally {
            if (isGSRequestSender && lockSuccessful) {
                ( (GSManager.GSRequestSender) bc.m_listener ).unlock();
            }
        }
    }

    /**
     * Gives back the size of a cancelled resume and tries resuming
     * the clients blocked on the destination.
     */
    void queueResumeCancelled(String destination, int size) {
        // nothing to give back
        if (size == 0) {
            return;
        }

        long sz = 0;
        sz = size;
        // A cancelled resume is handled as new space plus the stored leftover, using the same
        // resumption loop.
        onSpaceAvailable(destination, null, sz, true);
    }

    /**
     * @param routeName Route which has gone up and should be checked if it unblocks anyone
     */
    public void onRemoteNodeAvailable(String routeName) {

        String localDestination = ROUTING_QUEUE_ADDR;
        if (DEBUG) {
            debug("Notified remote node " + routeName + " available");
        }
        // A size of 1 only keeps the loop running. Route passes ignore client sizes.
        onSpaceAvailable(localDestination, routeName, 1, false);
    }

    /** Returns true if any client on the routing queue is blocked on the given route. */
    public boolean existBlockedClients(String routeName) {
        // A null route never matches, so this returns false without a lookup.
        if (routeName == null) {
            return false;
        }
        String localDestination = ROUTING_QUEUE_ADDR;
        BlockedClientList blockedClients = (BlockedClientList)m_destinationTable.get(localDestination);

        Vector listenerList = null;
        if (blockedClients != null) {
            BlockedClient bc = null;
            synchronized(blockedClients) {
                listenerList = blockedClients.m_listenerList;
                for (int ii = 0; ii < listenerList.size(); ii++) {
                    bc = (BlockedClient)listenerList.elementAt(ii);

                    if (bc.m_blockedRoutes != null) {
                        for (int jj = 0; jj < bc.m_blockedRoutes.length; jj++) {
                            if (bc.m_blockedRoutes[jj] != null) {
                                if (routeName.equals(bc.m_blockedRoutes[jj])) {
                                    // this block is on routeName
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }
         }
        else {
            return false;
        }
    }

    /**
     * Adds a blocked client to the list of the given destination.
     * @param l listener who will be called when space is available
     * @param localDestination destination InternalName that must free up space before notifying
     * listener to try to resume
     * @param key of this listener, passed back on resume
     * @param size size of the message that is being held up at the moment. Once this
     * component notifies you that enough space is available, then make sure to only
     * resume if size fits in.
     * @param blockedRoutes routes the client is blocked on
     */
    public void addFlowControlListener( FlowControlListener l,
            String localDestination, Object key, int size, String[] blockedRoutes) {

        Vector listenerList = null;
        BlockedClientList blockedClients = null;

        // The table lock is held while the list lock is taken, so creating a list and adding a
        // client cannot race with removal of an empty destination.
        synchronized(m_destinationTable) {

            blockedClients = (BlockedClientList)m_destinationTable.get(localDestination);

            if (blockedClients == null) {
                listenerList = new Vector();
                // A new list starts with its leftover size unknown (-1).
                blockedClients = new BlockedClientList(listenerList, -1);
                if (DEBUG) debug("Creating new listener list for " + localDestination);
                m_destinationTable.put(localDestination, blockedClients);
            } else {
                listenerList = blockedClients.m_listenerList;
            }

            synchronized (blockedClients) {
                if (DEBUG) debug("Adding request to " + listenerList + " of size " + size + " for " + l + "...");
                listenerList.addElement(new BlockedClient(l, size, key, blockedRoutes));
                if (DEBUG) debug("Done. Added to listenerList " + localDestination + " contains " + listenerList.size());
            }
        }
    }


    /**
    Remove this listener from table. If listener is not present, this
    method is a noop.
     */
    void removeFlowControlListener( FlowControlListener l, String destinationParam, Object key ) {

        String destination = destinationParam;

        Vector listenerList = null;
        BlockedClientList blockedClients = null;

        synchronized(m_destinationTable) {
            blockedClients = (BlockedClientList)m_destinationTable.get(destination);
            // not found under the destination, look under the routing queue
            if (blockedClients == null) {
                destination = ROUTING_QUEUE_ADDR;
                blockedClients = (BlockedClientList)m_destinationTable.get(destination);
            }
        }



        if (blockedClients != null) {
            synchronized(blockedClients) {
                listenerList = blockedClients.m_listenerList;
                for (int i = 0; i < listenerList.size(); i++) {
                    BlockedClient bc = (BlockedClient)listenerList.elementAt(i);
                    // found it, remove it..

                    // remove the first entry matching (l,key)
                    if (bc.m_listener == l && bc.m_key.equals(key)) {
                        if (DEBUG) debug("Removing " + bc.m_size + " for " + l);
                        listenerList.removeElementAt(i);
                        break;
                    }
                }
            }

            // see if list has now become empty
            synchronized(m_destinationTable) {
                blockedClients = (BlockedClientList)m_destinationTable.get(destination);
                removeListeners(blockedClients, destination);
            }
        }

    }

    /**
    This is called to verify that the destination is blocked at the FCM level. So now before we
    forward to the scheduler thread, we will call here to see if we should do it,
    or see if we should get in line.
     */
    public boolean isDestinationGloballyBlocked(String localDestination) {

        if (DEBUG) debug("Checking if destination " + localDestination + " is blocked on the FCM... if it is get in line.");

        Vector listenerList = null;
        // This reads without locks, so the answer can be stale by the time the caller acts on it.
        BlockedClientList blockedClients = (BlockedClientList)m_destinationTable.get(localDestination);
        if (blockedClients == null) return false;

        listenerList = blockedClients.m_listenerList;

        // clients already waiting, get in line
        if (!listenerList.isEmpty()) return true;
        return false;
    }



    /**
    Resume all clients blocked on a destination that was deleted.
     */
    void onQueueDelete(String localDestination) {
        if (DEBUG) debug("onQueueDelete: Destination " + localDestination
                         + " was deleted. Resume all blocked clients.");
        Vector listenerList = null;
        BlockedClientList blockedClients = (BlockedClientList)m_destinationTable.get(localDestination);

        if (blockedClients != null) {
            synchronized(blockedClients) {
                listenerList = blockedClients.m_listenerList;
                if (DEBUG) debug("onQueueDelete: about to resume" + listenerList.size()
                    + " elements for destination " + localDestination);

                // resume every blocked client
                while (!listenerList.isEmpty()) {
                    BlockedClient bc = (BlockedClient)listenerList.firstElement();
                    if (DEBUG) {
                        debug("Resuming " + bc.m_listener);
                    }
                    bc.m_listener.onQueueResume(bc.m_key, localDestination, bc.m_size);
                    listenerList.removeElementAt(0);
                }
            }
        }
        blockedClients = null;

        // remove the destination if its list is empty
        synchronized(m_destinationTable) {
            removeDestination(localDestination);
        }
    }

    private void removeDestination(String localDestination) {
        Vector listenerList = null;
        BlockedClientList blockedClients = (BlockedClientList)m_destinationTable.get(localDestination);
        removeListeners(blockedClients, localDestination);
    }

    /**
     * The caller must hold the table lock. A list is removed only when it is empty, so a list that
     * gained a client keeps its entry.
     */
    private void removeListeners(BlockedClientList blockedClients, String localDestination) {
        Vector listenerList = null;
        if (blockedClients != null) {
            listenerList = blockedClients.m_listenerList;
            if (listenerList.isEmpty()) {
                m_destinationTable.remove(localDestination);
            }
        }
    }

    private static final class BlockedClientList {

        BlockedClientList(Vector listenerList, int availableSize) {
            m_listenerList = listenerList;
            m_availableSize = availableSize;
        }

        // list of BlockedClient
        Vector m_listenerList = null;

        // number of bytes left over under this destination. -1 means not known.
        long m_availableSize;
    }

    /**
    Store key and size of mgram too
     */
    private static final class BlockedClient {
        BlockedClient(FlowControlListener l, int size, Object key, String[] blockedRoutes) {
            m_listener = l;
            m_size = size;
            m_key = key;
            m_blockedRoutes = blockedRoutes;
        }

        // client to be notified of available space
        FlowControlListener m_listener = null;

        // the size of the mgram that is blocked on
        int m_size;

        // obj to be passed back to that client to help define who that client is
        Object m_key;

        // routes that are blocked on
        String[] m_blockedRoutes;

        public String toString() {
            return "(" + m_listener + "," + m_size + "," + m_key + ")";
        }

    }

    // key: destination str (internal name), value: list of clients waiting for space
    private Hashtable m_destinationTable = null;

    // Routing Queue Internal Addr
    static final String ROUTING_QUEUE_ADDR =
    "$Q.SonicMQ.routingQueue";

}
