package progress.message.broker;

import java.util.HashMap;

import progress.message.broker.loadbalancing.IBrokerContext;
import progress.message.broker.loadbalancing.IConnectionContext;

/**
 * A load balancer that divides the connections between registered
 * acceptors. The algorithm used is called "round robin" -- each broker
 * in the cluster gets a number of connections according to its load
 * balancing weight, and then the connection service goes to the next
 * broker and the next, again in a circular fashion.
 */
public class RoundRobinByAcceptor extends LoadBalancer
{
    /* Contains AcceptorRRInfo objects */
    private final HashMap m_acceptorTable = new HashMap();

    RoundRobinByAcceptor()
    {
        super("RoundRobinByAcceptor");
    }

    /**
     * Allow Round Robin algorithm to possible redirect connection request according
     * Round Robin logic. The new broker URL, or null if the connection is not
     * redirected, is set in the cctx.
     *
     * @return always true -- see {@link IConnectionContext#getNewBrokerURL}.
     */
    @Override
    public synchronized boolean onConnect(IConnectionContext cctx)
    {
        // The walk position is kept per acceptor name, so each acceptor cycles through the brokers
        // on its own.
        AcceptorRRInfo arri =
            (AcceptorRRInfo) m_acceptorTable.get(cctx.getAcceptorName());

        /* Create a new acceptor R-R info if this is a new one */

        if (arri == null)
        {
            arri = new AcceptorRRInfo(cctx.getAcceptorName());
            m_acceptorTable.put(cctx.getAcceptorName(), arri);
        }

        /* Now pass the connection context to the acceptor R-R info */

        arri.onConnect(cctx);

        return true;
    }

    /**
     * Object that keeps Round Robin information for a given acceptor.
     */
    private class AcceptorRRInfo
    {
        /**
         * Index of the broker in the neighbor list that currently receives
         * connections.
         * -1 means broker walk hasn't started yet
         */
        int bcounter;

        /**
         * The number of connections that are still to be given to the current
         * broker.
         * -1 means weight hasn't been loaded yet.
         */
        int wcounter;

        /**
         * Position of the next acceptor URL to use in the current broker's
         * acceptor list.
         */
        int acounter;

        final String m_acceptorName; // For debugging purposes only

        /**
         * The counters start at "walk not started", so the first connections go to the local
         * broker.
         */
        AcceptorRRInfo(String acceptorName)
        {
            bcounter  = -1;
            wcounter  = -1;
            acounter  =  1;
            m_acceptorName = acceptorName;
        }

        /**
         * Called to allow check of possible re-direction of connection request.
         * The new broker URL, or null if the connection is not redirected, is
         * set in the cctx.
         *
         * @return always true -- see {@link IConnectionContext#getNewBrokerURL}.
         */
        final boolean onConnect(IConnectionContext cctx)
        {
            String newBrokerURL = null;

            /* Don't redirect to broker's with the 0 weight */

            boolean excludeWeightless = true;
            // The neighbor list is fetched again on every connect. If the list shrinks, bcounter
            // can exceed its length and is reset by the check below.
            IBrokerContext[] m_blist =
                m_brokerContext.getNeighborBrokerContexts(excludeWeightless);

            String acceptorName = cctx.getAcceptorName();

            // With no weighted neighbors the connection is never redirected and the counters stay
            // where they are.
            if (m_blist != null && m_blist.length > 0)
            {
                boolean endOfListReached = false; // True if we've gone
                                                  // through the list once.

                while (true)
                {
                    if (newBrokerURL != null)
                        break;

                    // Past the last neighbor, the cycle starts over with the local broker. The
                    // second time past the end, the loop gives up so it cannot spin forever.
                    if (bcounter >= m_blist.length)
                    {
                        if (endOfListReached)
                            break;
                        else
                            endOfListReached = true;

                        /* Reset the counters to walk the list again */

                        bcounter = -1;
                        wcounter = -1;
                        acounter =  1;
                    }

                    if (bcounter < 0) // We need to start the broker walk
                    {
                        if (wcounter < 0) // Haven't started on the first
                                          // broker yet...
                        {
                            wcounter = m_brokerContext.getLoadBalancingWeight() *
                                         LoadBalancer.numTokens(m_brokerContext.getAcceptorURLs(acceptorName)) - 1;

                                //
                                // We might get a zero weight here
                                //
                            if (wcounter < 0) // this broker doesn't want connections
                            {
                                    bcounter = 0;
                                    continue;
                            }
                        }

                            /* All of the weighting has been taken care of */

                        if (wcounter-- == 0)
                            bcounter = 0;

                        /* A null newBrokerURL will be returned */

                        if (DEBUG)
                            debug("Counters for " + m_acceptorName + ": b: " +
                                  bcounter + " w:" + wcounter + " a:" + acounter + ": No redirection");
                        break;
                    }

                    // A neighbor's weight counts rounds through its URL list. The counter is
                    // decremented only when the URL list runs out, not per connection.
                    if (wcounter < 0)
                        wcounter = m_blist[bcounter].getLoadBalancingWeight() - 1;

                    /*
                     * Find the next acceptor int the current broker's list.
                     */

                    String URLList = m_blist[bcounter].getAcceptorURLs(acceptorName);
                    // Token positions start at 1. A null token means this broker's URL list is
                    // used up for this round.
                    newBrokerURL  = LoadBalancer.getToken(URLList, acounter++);

                    if (DEBUG && (newBrokerURL != null))
                    {
                        String printAcceptor = acceptorName;
                        if (printAcceptor == null) // an unregistered acceptor
                            printAcceptor = "NONE";

                        /* We got a match */

                        debug("Counters for " + m_acceptorName + ": s:" +
                              bcounter + " w:"  + wcounter +
                              " a:" + acounter +
                              ": Re-directing to broker: " + m_blist[bcounter].getBrokerName() + " URL = " + newBrokerURL);
                    }

                    // End of the URL list. One weight round is used up, and when the last round is
                    // gone the walk moves to the next neighbor. URL position restarts at 1 either
                    // way.
                    if (newBrokerURL == null)
                    {
                        if (wcounter-- == 0)
                            bcounter++;
                        acounter = 1;
                    }
                }
            }

            // Null means the client stays on this broker.
            cctx.setNewBrokerURL(newBrokerURL);
            return true;
        }
    }
}
