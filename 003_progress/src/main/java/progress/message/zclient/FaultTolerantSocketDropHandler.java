package progress.message.zclient;

import java.util.Enumeration;

import progress.message.client.EGeneralException;
import progress.message.util.AutoVec;

/**
 * What a fault tolerant connection does when its socket drops: on a thread of its own it
 * reconnects within its reconnect timeout, trying the URLs of its connect table (the pair its
 * broker told it about first), resuming the root connection and then its channels, and starts
 * delivery again on the channels that had it started. Meanwhile the channels are recovering
 * (sends wait; the channels' reconnect requests are the only jobs allowed) and the application
 * gets the reconnecting and reconnected events. A connection that is not fault tolerant, or
 * that could not reconnect, passes the drop on.
 */
public class FaultTolerantSocketDropHandler extends SocketDropHandler
{
    /** pause between two rounds through the connect table */
    private static final long RETRY_INTERVAL = 1000;

    public FaultTolerantSocketDropHandler(Connection connection, SocketDropHandler next)
    {
        super(connection, next);
    }

    public void socketDropped(final int errcode, final int errinfo, final ConnectionContext context)
    {
        // Only a connected, fault tolerant connection tries to reconnect. Any other state passes
        // the drop straight to the next handler.
        if (!m_connection.isFaultToleranceEnabled() || m_connection.getState() != Connection.CONNECTED)
        {
            getNext().socketDropped(errcode, errinfo, context);
            return;
        }
        // The reconnect runs on its own thread, so the thread that saw the drop is not held for up
        // to the reconnect timeout.
        new Thread("Fault tolerant reconnect " + m_connection)
        {
            public void run()
            {
                if (!reconnect())
                    getNext().socketDropped(errcode, errinfo, context);
            }
        }.start();
    }

    private boolean reconnect()
    {
        // The channels are copied before recovery, so the same set is told of both its start and
        // its end.
        AutoVec channels = m_connection.cloneBrethren();
        for (Enumeration e = channels.elements(); e.hasMoreElements(); )
        {
            Connection c = (Connection) e.nextElement();
            if (c != null)
                c.notifyStartOfRecovery();
        }
        boolean reconnected = false;
        // The timeout only bounds when a round may start; a round begun just before the end still
        // runs to completion.
        long end = System.currentTimeMillis() + m_connection.getFailoverReconnectTimeout();
        while (!reconnected && System.currentTimeMillis() < end)
        {
            try
            {
                m_connection.getReconnector().reloadConnectTable();
                if (m_connection.getReconnector().connect(true))
                {
                    // the channels' reconnect requests are jobs of this recovery
                    m_connection.allowRecoveryJobs();
                    for (Enumeration e = channels.elements(); e.hasMoreElements(); )
                    {
                        Connection c = (Connection) e.nextElement();
                        if (c != null && c != m_connection)
                            c.connectWithRecoveryOpt(m_connection, true);
                    }
                    // delivery starts again once every channel is back
                    for (Enumeration e = channels.elements(); e.hasMoreElements(); )
                    {
                        Connection c = (Connection) e.nextElement();
                        if (c != null && c.getDeliveryStarted())
                            c.startDelivery();
                    }
                    reconnected = true;
                }
            }
            catch (EGeneralException e)
            {
                // no broker of the pair took the connection (yet): the next round tries again
            }
            finally
            {
                // Recovery jobs are allowed only while channels reconnect. The finally block shuts
                // them off after every round, whether it succeeded or failed.
                m_connection.disallowRecoveryJobs();
            }
            if (!reconnected)
            {
                try
                {
                    Thread.sleep(RETRY_INTERVAL);
                }
                catch (InterruptedException e)
                {
                    // An interrupt gives up, so the channels are told recovery failed and the drop
                    // goes on to the next handler.
                    break;
                }
            }
        }
        // Every channel hears the end of recovery with its outcome, whether or not the reconnect
        // worked.
        for (Enumeration e = channels.elements(); e.hasMoreElements(); )
        {
            Connection c = (Connection) e.nextElement();
            if (c != null)
                c.notifyEndOfRecovery(reconnected);
        }
        return reconnected;
    }
}
