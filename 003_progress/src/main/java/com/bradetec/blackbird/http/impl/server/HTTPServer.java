/*
 * Runs a non-blocking HTTP server over the EVS network link layer. A fixed pool of dispatcher
 * threads, each with its own NIO Selector, accepts connections and parses pipelined requests. Each
 * request goes to the IHTTPRequestHandler registered for its exact path, and responses are written
 * back in arrival order. The first dispatcher also carries the accept link, and AcceptContext
 * spreads new connections round robin over all dispatchers through per-thread double-buffered
 * queues that each owner drains between selects. Each ConnectionContext is a small state machine
 * driven on its dispatcher, while code on other threads that marks requests or responses handled,
 * or waits for body data, signals it through queued wakeups instead of touching the selector.
 * Build the server, register handlers, call start(), and call close() to stop all dispatchers and
 * the acceptor.
 */
package com.bradetec.blackbird.http.impl.server;

import com.bradetec.blackbird.Version;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.http.EvsHTTPNetworkLink;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.impl.HTTPConnection;
import com.bradetec.blackbird.http.impl.HTTPConstants;
import com.bradetec.blackbird.http.impl.HTTPMessage;
import com.bradetec.blackbird.http.impl.HTTPMessageQueue;
import com.bradetec.blackbird.http.impl.HTTPParseUtil;
import com.bradetec.blackbird.http.impl.HTTPRequest;
import com.bradetec.blackbird.http.impl.HTTPResponse;
import com.bradetec.blackbird.http.impl.prAccessor;
import com.bradetec.blackbird.http.server.IHTTPRequestHandler;
import com.bradetec.blackbird.http.server.IHTTPServer;
import com.bradetec.blackbird.http.server.IHTTPServerRequest;
import com.bradetec.blackbird.http.server.IHTTPServerResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.resources.prMessageFormat;

public class HTTPServer implements IHTTPServer
{

    /**
     * Product-and-version agent string; the constructor seeds m_standardHeaders with it and every
     * HTTPServerResponse sets it as its Server header.
     */
    public static final String SERVER_AGENT = "Sonic/Java-" + Version.getFullVersion();
    /**
     * Header name to value map, public and changed through addStandardHeader and
     * removeStandardHeader; it starts with the Server entry added in the constructor.
     */
    public final HashMap m_standardHeaders = new HashMap();

    /**
     * Compile-time switches that gate the diagnostic output written by debug(...).
     */
    private static final boolean DEBUG = HTTPConstants.DEBUG;
    private static final boolean DEBUG_WARN = true;
    private static final boolean DEBUG_UNEXPECTED = HTTPConstants.DEBUG_UNEXPECTED;
    private static final boolean DEBUG_LIFECYCLE = HTTPConstants.DEBUG_LIFECYCLE;

    private static final int STATE_INIT = 0;
    /**
     * Value onSelect loads into a connection's m_requestLimit at the start of each select round;
     * processRequestState lowers it by one per request it starts and starts none at zero.
     */
    private static final int MAX_REQUESTS_PER_DISPATCH = 10;

    /**
     * Size of the dispatcher pool; it fixes the length of m_serverThreads and the wrap point of
     * the round-robin connection spread.
     */
    private static final int MAX_SERVER_THREADS = EvsHTTPNetworkLink.HTTP_MAX_SERVER_THREADS;

    //config
    INetworkLinkConfig m_config = null;

    // incoming connection handling.
    private final HashMap m_handlers = new HashMap();
    private final AcceptContext m_acceptContext;

    /**
     * The dispatcher with id i sits at index i - 1, so index 0 holds id 1, the thread that also
     * carries the acceptor.
     */
    ServerThread[] m_serverThreads = new ServerThread[MAX_SERVER_THREADS];
    private final String m_name;

    /**
     * The order of steps matters. m_config must be set before AcceptContext, whose link factory
     * reads it, and before any ServerThread, whose idle-timeout field reads it at construction.
     * m_name needs the accept link's address and must be set before the threads, because each
     * thread name starts with this server's toString(). Threads are built but not started here.
     */
    public HTTPServer(INetworkLinkConfig config) throws EEvsIOException
    {

        m_config = config;

        m_standardHeaders.put("Server", SERVER_AGENT);
        m_acceptContext = new AcceptContext();

        // Example: a link bound to host h on port 8080 yields the name "Sonic HTTP Server:
        // h:8080".
        m_name = "Sonic HTTP Server: " + m_acceptContext.m_link.getLocalInetAddress().getHostName() + ":" + m_acceptContext.m_link.getLocalPort();

        //      create server threads.
        for (int i = 1; i <= MAX_SERVER_THREADS; i++)
        {
            m_serverThreads[i - 1] = new ServerThread(i);
        }

        // attach accept to first server thread
        m_acceptContext.attachToServerThread(m_serverThreads[0]);

    }

    /**
     * Keys are stored trimmed and matched exactly against the request URI path in
     * processRequestState, with no prefix matching. Registering the same trimmed path again
     * replaces the earlier handler.
     */
    public void registerHandler(String path, com.bradetec.blackbird.http.server.IHTTPRequestHandler handler)
    {
        m_handlers.put(path.trim(), handler);
    }

    /**
     * ServerThread.start ignores repeated calls, so calling this twice starts each thread once.
     */
    public final void start()
    {
        for (int i = 0; i < m_serverThreads.length; i++)
        {
            m_serverThreads[i].start();
        }
    }

    public final IEvsNetworkLink getServerLink()
    {
        return m_acceptContext.m_link;
    }

    /**
     * Each ServerThread.close wakes, joins and closes its dispatcher; the finally block still
     * closes the acceptor if one of those calls throws.
     */
    public final void close()
    {
        try
        {
            for (int i = 0; i < m_serverThreads.length; i++)
            {
                m_serverThreads[i].close();
            }
        }
        finally
        {
            m_acceptContext.close();
        }
    }

    /**
     * Callback contract for anything attached to a selection key or queued as a wakeup. onSelect
     * returns true when the key may leave the selected set, and false to keep it there, which
     * makes the next loop poll and call it again; queued wakeups get a null key. closeIfIdle is
     * driven by the periodic idle check, and close by shutdown or errors.
     */
    static interface ISelectHandler
    {
        boolean onSelect(SelectionKey key, int selectId);

        void closeIfIdle();

        void close();
    };

    /**
     * Dispatcher: one thread and one Selector. Each loop iteration selects and calls onSelect for
     * every ready key. It then swaps and drains the queues of new connections and wakeups filled
     * by other threads, runs the idle check when due and, on the acceptor thread, retries a failed
     * accept link.
     */
    class ServerThread implements Runnable
    {
        private final Selector m_selector;
        /**
         * Handlers registered with register=true, used for idle checks and shutdown; inside this
         * class the name hides HTTPServer's path-to-handler map.
         */
        private final HashSet m_handlers = new HashSet();
        private final Thread m_thread;
        private final String m_name;

        /**
         * Double-buffered queues: other threads append to the list at m_listIndex under this
         * object's lock, while the run loop flips m_listIndex under the same lock and then drains
         * the other list without holding it.
         */
        private final LinkedList[] m_connections = { new LinkedList(), new LinkedList() };
        private final LinkedList[] m_wakeupOps = { new LinkedList(), new LinkedList() };
        int m_listIndex = 0;
        /**
         * Maps a list index to the other one: 0 to 1 and 1 to 0.
         */
        int[] toggle = { 1, 0 };

        private boolean m_started = false;
        private boolean m_closed = false;

        /**
         * Taken once per loop iteration and used as the current time by request timing, idle
         * checks, the Date header and link retry scheduling.
         */
        private long m_dispatchTimeStamp = 0;
        /**
         * Cache for the HTTP Date header: m_formattedDate is cleared when more than a second has
         * passed since m_formattedTimeStamp, and getFormattedDate rebuilds it lazily in
         * m_dateBuffer.
         */
        private final StringBuffer m_dateBuffer = new StringBuffer(32);
        private long m_formattedTimeStamp = 0;
        private String m_formattedDate = null;

        /**
         * Because m_lastIdleCheck starts at 0, the first iteration computes a negative remainder
         * and runs an idle check at once; m_idleCheckRemaining also bounds how long select may
         * block.
         */
        private long m_lastIdleCheck = 0;
        private long m_idleCheckRemaining = m_config.getHTTPServerConnectionIdleTimeout();

        //we only want one of these:
        private final boolean m_ownsAcceptor;

        /**
         * Only the thread with id 1 owns the acceptor; an IOException from opening the selector is
         * rethrown as EEvsIOException.
         */
        private ServerThread(int id) throws com.bradetec.blackbird.evs.EEvsIOException
        {
            try
            {
                m_name = HTTPServer.this.toString() + " Dispatcher " + id;
                m_thread = new Thread(this, m_name);
                m_selector = Selector.open();

                if (id == 1)
                    m_ownsAcceptor = true;
                else
                    m_ownsAcceptor = false;

            }
            catch (IOException e)
            {
                throw new com.bradetec.blackbird.evs.EEvsIOException(e.getMessage(), e);
            }
        }

        public final String toString()
        {
            return m_name;
        }

        /**
         * Synchronized with closeInternal, which calls it while setting m_closed; the m_started
         * flag turns repeated calls into no-ops.
         */
        final synchronized void start()
        {
            if (m_started)
                return;
            m_started = true;
            m_thread.start();
        }

        /**
         * Runs until closed or until the selector is closed, then shuts down everything attached.
         * Registered handlers are closed, connections still waiting in either queue are closed,
         * and all collections are cleared. A RuntimeException escaping the loop is logged and
         * leads to the same shutdown.
         */
        public void run()
        {
            try
            {
                // Round counter passed to every onSelect. ConnectionContext compares it with its
                // own copy, so it processes request and response state at most once per round even
                // when reached by both its key and its wakeup.
                int m_selectId = 0;
                while (!m_closed && m_selector.isOpen())
                {
                    // select on the interestOps
                    try
                    {
                        // Keys left in the selected set by handlers that returned false mean work
                        // is already known, so the loop polls with selectNow instead of blocking.
                        if (m_selector.selectedKeys().isEmpty())
                        {
                            // A positive value means the accept link failed and a retry time is
                            // set, so the acceptor thread must not block past it.
                            if (m_ownsAcceptor && (m_acceptContext.getNextLinkReestablishTime() > 0))
                            {

                                // reduce idle check remaining by next link reestablish time
                                long nlrt = m_acceptContext.getNextLinkReestablishTime() - m_dispatchTimeStamp;
                                // nlrt is the time left until the retry, measured from the
                                // previous dispatch time. Example: retry due at 20000 and last
                                // dispatch at 12000 give 8000, so select waits at most
                                // min(m_idleCheckRemaining, 8000) ms; a retry already due gives a
                                // non-blocking poll.
                                if (nlrt <= 0)
                                {
                                    m_selector.selectNow();
                                }
                                else
                                {
                                    m_selector.select(Math.min(m_idleCheckRemaining, nlrt));
                                }
                            }
                            else
                            {
                                // block
                                m_selector.select(m_idleCheckRemaining);
                            }
                        }
                        else
                        {
                            m_selector.selectNow();
                        }

                    }
                    catch (IOException ex)
                    {
                        // A select failure is only logged; the loop goes on with whatever keys are
                        // selected.
                        debug("Server thread select error", ex);
                    }

                    // Taken after select returns, so it reflects this round's dispatch rather than
                    // the previous one.
                    m_dispatchTimeStamp = System.currentTimeMillis();

                    // minimize formatDate usage
                    if ((m_dispatchTimeStamp - m_formattedTimeStamp) > 1000)
                    {
                        m_formattedTimeStamp = m_dispatchTimeStamp;
                        m_formattedDate = null;
                    }

                    // process each selected key
                    try
                    {
                        // Each ready key carries its ISelectHandler as attachment. A
                        // RuntimeException closes only that handler, and since done stays true its
                        // key is removed.
                        for (Iterator readySet = m_selector.selectedKeys().iterator(); readySet.hasNext();)
                        {
                            SelectionKey key = (SelectionKey) readySet.next();
                            ISelectHandler context = (ISelectHandler) key.attachment();
                            boolean done = true;

                            try
                            {
                                done = context.onSelect(key, m_selectId);
                            }
                            catch (RuntimeException re)
                            {
                                debugMessageAndCloseContext(context, re);
                            }
                            // A false result keeps the key selected, so the handler runs again on
                            // the next, non-blocking, iteration.
                            if (done)
                                readySet.remove();
                        }
                    }
                    catch (ClosedSelectorException cse)
                    {
                        // The selector was closed by closeInternal from another thread; leave the
                        // loop and shut down.
                        break;
                    }

                    // Producers switch to the other list after the flip, so the list at listIndex
                    // can be drained without the lock.
                    int listIndex = m_listIndex;
                    // avoid locking while dispatching:
                    synchronized (this)
                    {
                        m_listIndex = toggle[m_listIndex];
                    }

                    // attach new connections to server thread
                    LinkedList conns = m_connections[listIndex];
                    // Selector registration of new connections happens here on the dispatcher
                    // thread, between selects.
                    while (!conns.isEmpty())
                    {
                        ConnectionContext cc = (ConnectionContext) conns.removeFirst();
                        cc.attachToServerThread(this);
                    }

                    // dispatch each wakeup:
                    LinkedList wakeups = m_wakeupOps[listIndex];
                    // Wakeups run with a null key and the same round id as the key loop, so a
                    // connection already processed through its key this round is not processed
                    // twice.
                    while (!wakeups.isEmpty())
                    {
                        ISelectHandler handler = (ISelectHandler) wakeups.removeFirst();
                        try
                        {
                            handler.onSelect(null, m_selectId);
                        }
                        catch (RuntimeException re)
                        {
                            debugMessageAndCloseContext(handler, re);
                        }
                    }

                    // Example: timeout 30000, last check at 100000 and dispatch at 125000 leave
                    // 5000 ms for the next select. A dispatch at 130500 gives -500, so the check
                    // runs and the remainder is reset to the full timeout. A configured timeout of
                    // 0 makes select wait without a time limit.
                    m_idleCheckRemaining = m_config.getHTTPServerConnectionIdleTimeout() - (m_dispatchTimeStamp - m_lastIdleCheck);
                    if (m_idleCheckRemaining <= 0)
                    {
                        if (DEBUG)
                        {
                            debug("Performing IDLE connection check after: " + (m_dispatchTimeStamp - m_lastIdleCheck) + "ms");
                        }
                        m_lastIdleCheck = m_dispatchTimeStamp;
                        m_idleCheckRemaining = m_config.getHTTPServerConnectionIdleTimeout();

                        // close idle connections:
                        for (Iterator handlers = ((HashSet) m_handlers.clone()).iterator(); handlers.hasNext();)
                        {
                            ISelectHandler context = (ISelectHandler) handlers.next();
                            context.closeIfIdle();
                        }
                    }

                    // reestablishLink returns early until the retry time is reached.
                    if (m_ownsAcceptor && (m_acceptContext.getNextLinkReestablishTime() > 0))
                    {
                        m_acceptContext.reestablishLink();
                    }

                    m_selectId++;
                }
            }
            catch (RuntimeException re)
            {
                debug(prMessageFormat.format(prAccessor.getString("Exception in {0} closing"), new Object[] { m_thread.getName() }), re);
            }
            // No join here, because this is the dispatcher thread itself. closeInternal still sets
            // m_closed, so addNewConnection rejects further connections, and it closes the
            // selector.
            closeInternal(false);

            // avoid locking while close is executed:
            for (Iterator handlers = ((HashSet) m_handlers.clone()).iterator(); handlers.hasNext();)
            {
                ISelectHandler context = (ISelectHandler) handlers.next();
                context.close();
            }

            // get rid of any last 'new' connections:
            LinkedList conns = m_connections[m_listIndex];
            // Both lists are drained because connections queued before m_closed was set may sit in
            // either one.
            while (!conns.isEmpty())
            {
                ConnectionContext cc = (ConnectionContext) conns.removeFirst();
                cc.close();
            }
            conns = m_connections[toggle[m_listIndex]];
            while (!conns.isEmpty())
            {
                ConnectionContext cc = (ConnectionContext) conns.removeFirst();
                cc.close();
            }

            m_handlers.clear();
            m_wakeupOps[0].clear();
            m_wakeupOps[1].clear();
            m_connections[0].clear();
            m_connections[1].clear();

            if (DEBUG_LIFECYCLE)
            {
                debug(this + " exiting");
            }
        }

        /**
         * Logs the exception with the handler's toString and closes just that handler, so one
         * failing connection does not end the dispatcher loop.
         */
        private void debugMessageAndCloseContext(ISelectHandler context, RuntimeException re)
        {
            debug(prMessageFormat.format(prAccessor.getString("Exception in {0} closing"), new Object[] { context.toString() }), re);
            context.close();
        }

        /**
         * Returns the time of the current round, not the clock; it lags the clock by the time
         * spent since this round's select returned.
         */
        final long getDispatchTime()
        {
            return m_dispatchTimeStamp;
        }

        /**
         * Formats the dispatch time at most once per cache period, reusing m_dateBuffer; in this
         * file it is reached only from the dispatch path on this thread.
         */
        final String getFormattedDate()
        {
            if (m_formattedDate == null)
            {
                m_formattedDate = HTTPParseUtil.formatDate(m_dispatchTimeStamp, m_dateBuffer);
                if (DEBUG)
                {
                    debug("Formatted date updated: " + m_formattedDate);
                }
            }
            return m_formattedDate;
        }

        /**
         * Callable from any thread; the handler is queued under this object's lock and run with a
         * null key after the next select.
         */
        final void wakeup(ISelectHandler wakeupHandler)
        {
            synchronized (this)
            {
                addConnectionsWakeupSelector(m_wakeupOps, wakeupHandler);
            }
        }

        /**
         * Called by the acceptor for any dispatcher. Once m_closed is set it throws, and
         * AcceptContext then closes the accepted link.
         */
        final void addNewConnection(ConnectionContext c) throws EEvsIOException
        {
            synchronized (this)
            {
                if (m_closed)
                    throw new EEvsIOException("closed");
                addConnectionsWakeupSelector(m_connections, c);
            }
        }

        /**
         * The parameter is either m_wakeupOps or m_connections. The selector is woken only when
         * the current list goes from empty to one entry, since the loop drains the whole list
         * after select returns. Example: three connections queued in one round cause a single
         * wakeup.
         */
        private void addConnectionsWakeupSelector(LinkedList[] m_connections, ISelectHandler c)
        {
            m_connections[m_listIndex].add(c);
            if (m_connections[m_listIndex].size() == 1)
            {
                m_selector.wakeup();
            }
        }

        /**
         * Registers the channel with this selector, with the handler as attachment; register=true
         * also adds the handler to the set used for idle checks and shutdown. Every caller in this
         * file runs before the thread starts or on this dispatcher itself. On
         * ClosedChannelException it returns null, which callers store as their key.
         */
        final SelectionKey addSelectContext(ISelectHandler handler, SelectableChannel channel, int ops, boolean register)
        {
            try
            {
                SelectionKey ret = channel.register(m_selector, ops, handler);
                if (register)
                    m_handlers.add(handler);
                return ret;
            }
            catch (ClosedChannelException ex)
            {
                if (DEBUG_UNEXPECTED)
                {
                    debug("Channel closed before it could be added to the server thread", ex);
                }
                return null;
            }
        }

        /**
         * Does nothing once the thread is closed, since shutdown then closes handlers from its own
         * copy and closes the selector. Otherwise it cancels the key, which the selector drops at
         * its next selection.
         */
        final void removeSelectContext(ISelectHandler handler, SelectionKey key, boolean unregister)
        {
            // nothing to remove once the server thread is closed:
            if (!m_closed)
            {
                if (unregister)
                    m_handlers.remove(handler);
                key.cancel();
            }
        }

        /**
         * Used from other threads: sets m_closed, wakes the loop and waits for it to finish its
         * shutdown before closing the selector.
         */
        final void close()
        {
            closeInternal(true);
        }

        /**
         * Setting m_closed and calling start() under the same lock as start and addNewConnection
         * means a never-started thread is started now. Its run loop then exits at once and still
         * closes its handlers and queued connections.
         */
        private final void closeInternal(boolean join)
        {
            if (DEBUG_LIFECYCLE)
            {
                debug("Closing server thread: " + this.toString());
            }

            synchronized (this)
            {
                m_closed = true;
                this.start();
            }
            // Makes a blocked select return so the loop sees m_closed.
            m_selector.wakeup();

            if (join)
            {
                try
                {
                    if (DEBUG_LIFECYCLE)
                    {
                        debug("Joining server thread: " + this.toString());
                    }
                    m_thread.join();
                }
                catch (InterruptedException ex)
                {
                    // Restores the interrupt flag; the selector is still closed below.
                    Thread.currentThread().interrupt();
                }
            }
            try
            {
                // Reached twice on a join-based shutdown, once from run and once here; closing an
                // already closed Selector has no effect.
                m_selector.close();
            }
            catch (IOException ioe)
            {
                if (DEBUG_LIFECYCLE)
                {
                    debug("Error closing selector.", ioe);
                }
            }
            if (DEBUG_LIFECYCLE)
            {
                debug("Closed server thread: " + this.toString());
            }
        }

        final Thread getThread()
        {
            return m_thread;
        }

    }

    /**
     * Selection handler for the listening link, attached to the first dispatcher for OP_ACCEPT. It
     * accepts one link per select, wraps it as an HTTPConnection, and queues a ConnectionContext
     * on a dispatcher chosen round robin. When accept fails it closes itself and schedules
     * reestablishLink, which the owning dispatcher calls from its loop.
     */
    class AcceptContext implements ISelectHandler
    {
        /**
         * Not final, because reestablishLink replaces it with a newly created link.
         */
        private IEvsNetworkLink m_link;
        private final com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult m_linkResult = new com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult();
        private SelectionKey m_key = null;
        private ServerThread m_serverThread;

        /**
         * Starts at 1, so the first connection goes to index 1. Example with three threads:
         * indices 1, 2, 0, 1, 2, 0, and so on; with a single thread the first check wraps it to 0.
         */
        int m_nextServerThread = 1;

        /**
         * -1 while no retry is pending; otherwise the dispatch time at or after which
         * reestablishLink may try again.
         */
        private long m_nextLinkRetry = -1;

        /**
         * Delay in ms between failed reestablish attempts.
         */
        private static final long REESTABLISH_INTERVAL = 15000;

        AcceptContext() throws com.bradetec.blackbird.evs.EEvsIOException
        {
            // create a the main accept connection
            m_link = EvsNetworkLinkFactory.create("tcp", 0, null, m_config);
        }

        /**
         * Records the owning thread, whose dispatch time drives retry scheduling, and registers
         * OP_ACCEPT with register=true so shutdown closes the acceptor.
         */
        final void attachToServerThread(ServerThread serverThread)
        {
            m_serverThread = serverThread;
            m_key = serverThread.addSelectContext(this, m_link.getServerChannel(), SelectionKey.OP_ACCEPT, true);
        }

        /**
         * Always returns true. After an accept failure the retry time is set to the current
         * dispatch time, so the same loop iteration, which calls reestablishLink after dispatching
         * keys, already tries to recreate the link.
         */
        public final boolean onSelect(SelectionKey key, int selectId)
        {
            IEvsNetworkLink link = null;

            try
            {
                // A null result is ignored below.
                link = m_link.accept(m_linkResult);
            }
            catch (EEvsIOException ex)
            {
                debug(prMessageFormat.format(prAccessor.getString("Exception in {0} - closing"), new Object[] { this.toString() }), ex);
                m_nextLinkRetry = m_serverThread.m_dispatchTimeStamp;
                close();
            }

            if (link != null)
            {
                HTTPConnection connection = new HTTPConnection();
                connection.setNetworkLink(link);
                try
                {
                    // Throws only when the chosen dispatcher is already closed; the accepted link
                    // is then closed here.
                    handleNewConnection(connection);
                }
                catch (EEvsIOException e)
                {
                    if (DEBUG || DEBUG_UNEXPECTED)
                    {
                        debug("Error handling new connection ... server thread closed");
                    }
                    try
                    {
                        link.close(new com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult(), true);
                    }
                    catch (EEvsIOException e1)
                    {
                    }
                }
            }

            return true; // always done selecting
        }

        /**
         * Notifies the link interceptor first, then builds the ConnectionContext; if that fails
         * the method returns without queuing anything or advancing the round robin.
         */
        private final void handleNewConnection(HTTPConnection connection) throws com.bradetec.blackbird.evs.EEvsIOException
        {
            if (DEBUG)
            {
                debug("New connection received: " + connection);
            }

            EvsNetworkLink.LINK_INTERCEPTOR.onLinkEstablished(connection.getNetworkLink(), "HTTPServer - new connection");

            ConnectionContext cc = null;
            try
            {
                cc = new ConnectionContext(connection);
            }
            catch (EEvsIOException e)
            {
                if (DEBUG_UNEXPECTED)
                {
                    debug("Unable initialize new connection!", e);
                }
                return;
            }

            // load balance -- round robin for now:
            if (m_nextServerThread == MAX_SERVER_THREADS)
                m_nextServerThread = 0;
            m_serverThreads[m_nextServerThread].addNewConnection(cc);
            m_nextServerThread++;
        }

        final long getNextLinkReestablishTime()
        {
            return m_nextLinkRetry;
        }

        /**
         * Try to re-establish the server link.
         */
        final void reestablishLink()
        {
            // Called on every loop iteration while a retry is pending; it returns until the
            // dispatch time reaches m_nextLinkRetry.
            if (m_nextLinkRetry > m_serverThread.m_dispatchTimeStamp)
            {
                return;
            }

            // try to recreate connection
            try
            {
                // On success the retry marker is cleared and the new link is registered on index
                // 0, the thread running this code.
                m_link = EvsNetworkLinkFactory.create("tcp", 0, null, m_config);
                debug(prMessageFormat.format(prAccessor.getString("Reestablished: {0}"), new Object[] { this.toString() }));
                m_nextLinkRetry = -1;
                attachToServerThread(m_serverThreads[0]);
            }
            catch (EEvsIOException eeioe)
            {
                // Example: a failure at dispatch time 40000 sets the next attempt to 55000, and
                // the acceptor thread's select timeout is shortened to reach it.
                m_nextLinkRetry = m_serverThread.m_dispatchTimeStamp + REESTABLISH_INTERVAL;
                debug(prMessageFormat.format(prAccessor.getString("Failed to reestablish: {0} will try again in {1}ms"), new Object[] { this.toString(), String.valueOf(REESTABLISH_INTERVAL) }), eeioe);

                try
                {
                    m_link.close(m_linkResult, true);
                }
                catch (EEvsIOException ioe)
                {
                    if (DEBUG_UNEXPECTED)
                    {
                        debug("Error closing unestablished http server link for " + this, ioe);
                    }
                }

            }

        }

        public final void closeIfIdle()
        {
            // never close accept
        }

        /**
         * Cancels the OP_ACCEPT key through the owning thread, which does nothing once that thread
         * is closed, then closes the link and logs failures only when debugging is on.
         */
        public final void close()
        {
            m_serverThread.removeSelectContext(this, m_key, true);
            try
            {
                m_link.close(new com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult(), true);
            }
            catch (com.bradetec.blackbird.evs.EEvsIOException e)
            {
                if (DEBUG_UNEXPECTED || DEBUG_LIFECYCLE)
                {
                    debug("Error closing " + this, e);
                }
            }
        }

        public final String toString()
        {
            return "Acceptor for " + HTTPServer.this.toString();
        }

    }

    /**
     * Per-connection state machine run on one dispatcher. Requests are read one at a time: a
     * header is parsed, the request joins m_requestPipeline and goes to its handler, and once it
     * is handled any unread body is skipped before the next request starts. Responses are written
     * from the pipeline head in request order. Other threads never touch the key; they record
     * interest bits under this object's lock and queue m_wakeupHandler on the dispatcher.
     */
    class ConnectionContext implements ISelectHandler
    {
        private static final int STATE_NEW_REQUEST = 0;
        private static final int STATE_REQUEST_READ = 1;
        private static final int STATE_HANDLE_REQUEST = 2;
        private static final int STATE_CLOSED = 3;

        /**
         * STATE_CLOSED is set only by close(), under this object's lock; onSelect, onWakeup and
         * addWakeupInterest check it before doing work.
         */
        int m_state = STATE_NEW_REQUEST; // state machine state:
        private int m_requestLimit = 0; // number of requests this cycle
        private HTTPConnection m_conn = null;
        /**
         * Request currently being read or waiting for its handler; later requests are not started
         * until it returns to STATE_NEW_REQUEST.
         */
        private HTTPServerRequest m_request = null;

        /**
         * Interest set built during a round and applied to the key at the end of onSelect;
         * dispatcher-thread code changes it directly.
         */
        private int m_interestOps = SelectionKey.OP_READ;
        /**
         * Reused for every read, skip and write on this connection; after an incomplete operation
         * blockingOps holds the selection ops it waits for.
         */
        private final com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult m_netResult = new com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult();
        private SelectionKey m_key = null;
        private boolean m_processing = false;
        /**
         * Dispatch time of attachment or of the last request header read; closeIfIdle measures
         * idleness from it.
         */
        private long m_lastRequestTime = 0;
        /**
         * Requests in arrival order; each stays until its response, or abort response, is fully
         * written.
         */
        private HTTPMessageQueue m_requestPipeline = new HTTPMessageQueue();

        /**
         * Wakeup state shared with other threads and guarded by this object's lock. m_wakeup is
         * true while m_wakeupHandler sits in the dispatcher's queue, so at most one wakeup is
         * queued; m_wakeupInterests and m_wakeupReadRequest hold what onWakeup merges in.
         */
        private boolean m_wakeup = false;
        private int m_wakeupInterests = 0;
        private boolean m_wakeupReadRequest = false;

        /**
         * True while a thread waits in waitForReadReady for this connection's request; onSelect
         * wakes it when data is readable.
         */
        private boolean m_readRequestWaiting = false;

        private SelectionKey m_wakeupKey = null;
        /**
         * Separate handler queued as a wakeup; it is not added to the dispatcher's handler set, so
         * idle checks and shutdown reach the connection only through this context.
         */
        private final ISelectHandler m_wakeupHandler;

        /**
         * Last round in which request and response state were processed.
         */
        private int m_selectId = 0;

        /**
         * Null until attachToServerThread runs; close() checks for that because a connection can
         * be closed while still queued.
         */
        private ServerThread m_serverThread = null;

        ConnectionContext(final HTTPConnection conn) throws EEvsIOException
        {
            m_conn = conn;

            // don't need to notify this connection until it is dispatched on a serverThread

            m_wakeupHandler = new ISelectHandler()
            {
                public final boolean onSelect(SelectionKey key, int selectId)
                {
                    return onWakeup(key, selectId);
                }

                public final void closeIfIdle()
                {
                }

                public final void close()
                {
                    ConnectionContext.this.close();
                }

                public final String toString()
                {
                    return "Wakeup Handler for: " + ConnectionContext.this.toString();
                }
            };
        }

        /**
         * Runs on the dispatcher when it drains its new-connection queue; the idle clock starts
         * from that round's dispatch time.
         */
        final void attachToServerThread(ServerThread serverThread)
        {
            m_key = serverThread.addSelectContext(this, m_conn.getChannel(), SelectionKey.OP_READ, true);
            m_serverThread = serverThread;
            m_lastRequestTime = m_serverThread.getDispatchTime();
        }

        /**
         * Request and response state are processed only on the first call of a round; a second
         * call in the same round, through the other path, only updates read-wait and interest
         * state. It returns false to keep the key selected when OP_READ is wanted but data is
         * already buffered, because the selector does not see data already read into the
         * connection.
         */
        public final boolean onSelect(SelectionKey key, int selectId)
        {

            if (m_state == STATE_CLOSED)
            {
                return true;
            }
            if (selectId != m_selectId)
            {
                // A wakeup clears all recorded blocking ops; a key clears only those now ready.
                // Example: blockingOps READ|WRITE with a key ready for write leaves READ.
                if (key == m_wakeupKey)
                    m_netResult.blockingOps = 0;
                else
                    m_netResult.blockingOps &= ~key.readyOps();

                m_requestLimit = MAX_REQUESTS_PER_DISPATCH;

                processRequestState();
                processResponseState();
            }

            // read wait on a request:
            if (m_readRequestWaiting)
            {
                // Buffered data or a readable socket releases the waiting thread, and OP_READ is
                // dropped so the dispatcher leaves the reading to it; otherwise OP_READ stays
                // registered until data arrives.
                if (m_conn.hasReadDataBuffered() || (key != m_wakeupKey && (key.readyOps() & SelectionKey.OP_READ) > 0))
                {
                    m_request.wakeupReadWait();
                    m_interestOps &= ~SelectionKey.OP_READ;
                    m_readRequestWaiting = false;
                }
                else
                {
                    m_interestOps |= SelectionKey.OP_READ;
                }
            }

            m_selectId = selectId;

            // close can occur during processing,
            if (m_state == STATE_CLOSED)
            {
                return true;
            }

            // register the new interest set:
            m_key.interestOps(m_interestOps);

            // when adding OP_READ, round-robin to the other connections.
            if ((m_interestOps & SelectionKey.OP_READ) > 0 && m_conn.hasReadDataBuffered())
            {
                return false;
            }

            return true;
        }

        /**
         * Runs on the dispatcher from its wakeup queue. It merges interest bits set by other
         * threads, clears m_wakeup so they can queue again, and turns a pending read request into
         * m_readRequestWaiting. It then processes like a key selection, and if buffered data asks
         * for another pass it queues the wakeup again, since this path has no key to leave
         * selected.
         */
        public final boolean onWakeup(SelectionKey key, int selectId)
        {
            if (m_state == STATE_CLOSED)
            {
                return true;
            }
            // collect interests
            synchronized (this)
            {
                m_interestOps |= m_wakeupInterests;
                m_wakeupInterests = 0;
                m_wakeup = false;
                if (m_wakeupReadRequest)
                {
                    m_readRequestWaiting = true;
                    m_wakeupReadRequest = false;
                }
            }

            // @todo how to optimize round-robin case (@see channel rr case)

            // hmm ... can we get around this lock?
            if (!onSelect(m_wakeupKey, selectId))
            {
                // add wakeup -- indicate round robin
                synchronized (this)
                {
                    configWakeup();
                }
            }

            return true;
        }

        /**
         * Called once, when the request is first marked handled, so the dispatcher reads again to
         * skip any remaining body and start the next request.
         */
        public final void onRequestHandled(HTTPServerRequest request)
        {
            // wake up selector to read request body if necessary:
            addWakeupInterest(SelectionKey.OP_READ, false);
        }

        /**
         * Asks for OP_WRITE while output remains; with 0, a call from another thread still queues
         * a wakeup, so the pipeline is processed again.
         */
        public final void onResponseHandled(HTTPServerResponse response)
        {
            debugMessage(response);
            addWakeupInterest(response.isFinished() ? 0 : SelectionKey.OP_WRITE, false);
        }

        /**
         * Same as onResponseHandled, but keyed on the abort response's state.
         */
        public final void onRequestAbort(HTTPServerRequest request)
        {
            debugMessage(request);

            // @todo don't wake up or write until the abort respone is actually started!
            addWakeupInterest(request.m_abortResponse.isFinished() ? 0 : SelectionKey.OP_WRITE, false);
        }

        private void debugMessage(HTTPMessage httpMessage)
        {
        }

        /**
         * Returns true only when a wakeup was queued, that is when called off the dispatcher
         * thread on an open connection; waitForReadReady waits only then.
         */
        public final boolean addRequestReadWakeup(IHTTPServerRequest request)
        {
            return addWakeupInterest(SelectionKey.OP_READ, true);
        }

        /**
         * On the dispatcher thread the bits go straight into m_interestOps, which onSelect applies
         * at the end of the current call, and false is returned. Other threads record the bits
         * under the lock and queue a wakeup unless the connection is closed.
         */
        private final boolean addWakeupInterest(int interests, boolean readRequestSelect)
        {
            if (Thread.currentThread() == m_serverThread.getThread())
            {
                m_interestOps |= interests;
                return false;
            }
            synchronized (this)
            {
                if (m_state == STATE_CLOSED)
                    return false;
                m_wakeupInterests |= interests;
                if (readRequestSelect)
                    m_wakeupReadRequest = true;
                configWakeup();
                return true;
            }
        }

        /**
         * Caller holds this object's lock; m_wakeupHandler is queued only if none is queued yet.
         */
        private void configWakeup()
        {
            if (!m_wakeup)
            {
                m_serverThread.wakeup(m_wakeupHandler);
                m_wakeup = true;
            }
        }

        /**
         * The switch falls through: a new request goes straight on to reading its header, and a
         * complete header goes straight on to handling, so one call can take a request from start
         * to finish. It returns early whenever a read would block, leaving m_state unchanged so
         * the next round resumes there.
         */
        private final void processRequestState()
        {
            switch (m_state)
            {
                case STATE_NEW_REQUEST:
                    // At zero no new request is started this round.
                    if (m_requestLimit == 0)
                        return;

                    m_request = new HTTPServerRequest(m_conn, 1, this);
                    m_requestLimit--;
                    m_request.setHTTPServerResponse(new HTTPServerResponse(m_conn, 0, this));
                    m_state = STATE_REQUEST_READ;

                case STATE_REQUEST_READ:
                    // readMessageHeader returns false when more data is needed; its blockingOps
                    // join the interest set and the next round resumes here.
                    if (!m_request.isHeaderFinished())
                    {
                        try
                        {
                            if (!m_request.readMessageHeader(m_netResult))
                            {
                                // wait for read ready
                                m_interestOps |= m_netResult.blockingOps;
                                return;
                            }
                            else
                            {
                                // The header is complete; body reading is left to the handler or
                                // to skipBody below, so read events stop for now.
                                m_interestOps &= ~SelectionKey.OP_READ;
                            }

                        }
                        catch (EEvsIOException ex)
                        {
                            close();
                            return;
                        }
                    }

                    // Added before the handler runs, so 404 and 500 responses are also written in
                    // arrival order.
                    m_requestPipeline.addMessage(m_request);

                    // set last request time
                    m_lastRequestTime = m_serverThread.getDispatchTime();

                    // Inside this class m_handlers is HTTPServer's path map, not a dispatcher's
                    // handler set. Example: with only "/svc" registered, a request for "/svc/"
                    // finds nothing and gets 404.
                    IHTTPRequestHandler handler = (IHTTPRequestHandler) m_handlers.get(m_request.getRequestURI().getPath());

                    if (verifyRequest(m_request, handler))
                    {
                        m_request.setTimeReceived(m_serverThread.getDispatchTime());
                        try
                        {
                            // The handler's return value is stored on the request.
                            m_request.setHandler(handler.handleRequest(m_request));
                        }
                        catch (Throwable thrown)
                        {
                            // catch any runtime or NoClassDefFound errors
                            if (!DEBUG_UNEXPECTED)
                                ;
                            // Any Throwable, errors included, becomes a handled request with a 500
                            // response carrying Connection: close, so the connection is closed
                            // after that response is written.
                            debug("ERROR in Request handler: " + handler + ", request: " + m_request, thrown);
                            m_request.setHandled();

                            IHTTPResponse response = m_request.getResponse();
                            response.setStatusCode((short) HttpURLConnection.HTTP_INTERNAL_ERROR);
                            response.setReasonPhrase("Internal Server Error - handler error");
                            response.setHeader("Connection", "close");
                            response.setHandled();
                        }
                    }
                    // Falls through to the shared body-skipping code below.
                    m_state = STATE_HANDLE_REQUEST;
                case STATE_HANDLE_REQUEST:
                    break;
                case STATE_CLOSED:
                    return;
                default:
                    throw new IllegalStateException("Invalid request state!");
            }

            // Until the handler marks the request handled, its body belongs to the handler and the
            // state stays STATE_HANDLE_REQUEST. Afterwards the unread rest is skipped so the next
            // header can be read, and an incomplete skip waits for its blocking ops.
            if (!m_request.isFinished())
            {
                // skip data not handled by handler
                if (!m_request.isHandled())
                    return;
                try
                {
                    if (!m_request.skipBody(m_netResult))
                    {
                        if (DEBUG)
                        {
                            debug("Unable to finish skipping handled request body " + m_request);
                        }
                        m_interestOps |= m_netResult.blockingOps;
                        return;
                    }
                }
                catch (EEvsIOException ioe)
                {
                    if (DEBUG_UNEXPECTED || DEBUG_LIFECYCLE)
                    {
                        debug("Closing connection because request body couldn't be skipped", ioe);
                    }
                    close();
                    return;
                }
            }

            // The next round's call starts the next request.
            m_state = STATE_NEW_REQUEST;
        }

        /**
         * Returns false only for a missing handler, after marking request and response handled
         * with 404. For a minor version of 0, the response keeps the connection open only if the
         * request had a Connection: Keep-Alive token, otherwise it gets Connection: close; other
         * versions copy a close header from the request.
         */
        private final boolean verifyRequest(HTTPServerRequest request, IHTTPRequestHandler handler)
        {
            IHTTPResponse response = null;

            if (handler == null)
            {
                response = request.getResponse();

                debug("No handler found, returning 404 Not Found for: " + m_request);
                m_request.setHandled();
                response.setStatusCode((short) HttpURLConnection.HTTP_NOT_FOUND);
                response.setReasonPhrase("Not Found");
                response.setHandled();
                return false;
            }

            // http 1.0 compat:
            if (request.getHTTPMinorVersion() == 0)
            {
                if (DEBUG)
                {
                    debug(prMessageFormat.format(prAccessor.getString("Unsupported HTTP version in response: {0}. Expected HTTP/1.1"), new Object[] { request.getHTTPVersion() }));
                }
                if (request.getHeaderToken("Connection", "Keep-Alive"))
                {
                    request.getResponse().addHeader("Connection", "Keep-Alive");
                }
                else
                {
                    request.getResponse().addHeader("Connection", "close");
                }
            }
            else if (m_request.hasCloseHeader())
            {
                m_request.getResponse().setHeader("Connection", "close");
            }

            return true;
        }

        /**
         * Writes responses strictly from the pipeline head. A head whose request or response is
         * not yet handled holds back later ones unless it has an abort response. On a write that
         * would block, the blocking ops join the interest set and the method returns; when the
         * loop ends instead, OP_WRITE is removed.
         */
        private final void processResponseState()
        {
            if (m_state == STATE_CLOSED)
                return;

            for (; !m_requestPipeline.isEmtpy();)
            {
                HTTPServerRequest request = (HTTPServerRequest) m_requestPipeline.getFirst();
                HTTPResponse response = (HTTPServerResponse) request.getResponse();

                boolean responseReady = request.isHandled() && response.isHandled();
                boolean aborted = false;

                // use the abort response if the regular response isn't ready
                // or the abort response has already started
                if (request.m_abortResponse != null && (!responseReady || ((HTTPServerResponse) request.m_abortResponse).isTransportStarted()))
                {
                    aborted = true;
                    response = (HTTPResponse) request.m_abortResponse;
                }

                if (!responseReady)
                {
                    if (!aborted)
                    {
                        // wait for response of unaborted requests
                        break;
                    }
                }

                // The Date header is added once, before any bytes of the response are sent.
                if (!response.isTransportStarted())
                    response.addHeader("Date", m_serverThread.getFormattedDate());

                try
                {
                    // finish returns true when the whole response is written; false means the
                    // write would block.
                    if (response.finish(m_netResult))
                    {
                        if (DEBUG)
                        {
                            debug("Removing handled request handled by response: " + response);
                        }
                        m_requestPipeline.removeFirst();

                        // An abort response sent before the handler finished leaves the request's
                        // body state unknown, so the connection is closed.
                        if (aborted && !request.isHandled())
                        {
                            if (DEBUG || DEBUG_UNEXPECTED)
                            {
                                debug("Closing connection because of aborted unhandled request");
                            }
                            close();
                        }
                        // Nothing after a response marked close is written. The connection is
                        // closed and later pipelined requests are dropped.
                        if (response.hasCloseHeader())
                        {
                            if (DEBUG)
                            {
                                debug("wrote response with close header");
                            }
                            close();
                            break;
                        }
                        continue;
                    }
                    else
                    {
                        if (DEBUG)
                        {
                            debug("Unable to finish writing response: " + response);
                        }
                        m_interestOps |= m_netResult.blockingOps;
                        return;
                    }
                }
                catch (EEvsIOException ioe)
                {
                    // Any write error closes the connection; the break below ends the loop.
                    if (DEBUG && !response.hasCloseHeader())
                    {
                        debug("Error finishing response, closing connection: " + response, ioe);
                    }
                    close();
                }
                break;
            }

            if (DEBUG_UNEXPECTED && m_requestPipeline.size() > 100)
            {
                debug("Large request pipeline on processResponseState");
            }
            m_interestOps &= ~SelectionKey.OP_WRITE;
        }

        /**
         * Only connections with an empty pipeline are closed. Example: timeout 30000, last request
         * at 50000 and dispatch at 81000 give idle 31000 and a close; exactly 30000 does not
         * close.
         */
        public final void closeIfIdle()
        {
            if (m_requestPipeline.isEmtpy())
            {
                long idle = m_serverThread.getDispatchTime() - m_lastRequestTime;
                if (idle > m_config.getHTTPServerConnectionIdleTimeout())
                {
                    if (DEBUG_LIFECYCLE || DEBUG_UNEXPECTED)
                    {
                        debug("Closing idle HTTP connection after no request received for " + idle + " ms");
                    }
                    close();
                }
            }
            else if (DEBUG_UNEXPECTED)
            {
                long idle = m_serverThread.getDispatchTime() - m_lastRequestTime;
                long idleDebugThreshold = m_config.getHTTPServerConnectionIdleTimeout() * 3;
                if (idle > idleDebugThreshold)
                {
                    debug("UNEXPECTED connection idle for more than " + idleDebugThreshold + "ms!");
                }
            }
        }

        /**
         * Checking and setting STATE_CLOSED under the lock makes close run once and stops
         * addWakeupInterest from queuing. Then the key is cancelled if the connection was
         * attached, the connection is closed, and a thread waiting in waitForReadReady is woken
         * instead of waiting out its timeout.
         */
        public final void close()
        {
            synchronized (this)
            {
                if (m_state == STATE_CLOSED)
                    return;
                m_state = STATE_CLOSED;
            }

            if (DEBUG)
            {
                debug("Closing HTTP Connection");
            }

            if (m_serverThread != null)
                m_serverThread.removeSelectContext(this, m_key, true);

            try
            {
                m_conn.close(new com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult());
            }
            catch (com.bradetec.blackbird.evs.EEvsIOException ex)
            {
                if (DEBUG_UNEXPECTED || DEBUG)
                {
                    debug("Error closing connection", ex);
                }
            }

            if (m_request != null)
                m_request.wakeupReadWait();
        }

        private final void debug(String str, Throwable thrown)
        {
            HTTPServer.this.debug(debugString() + ": " + str, thrown);
        }

        private final void debug(String str)
        {
            debug(str, null);
        }

        public final String debugString()
        {
            return this.toString() + " -- Interests: " + m_interestOps + " state: " + m_state + " pipeline: " + ((m_requestPipeline.isEmtpy()) ? "empty" : m_requestPipeline.toString()) + " Wakeup " + m_wakeup
                    + "  wakeup interests: " + m_wakeupInterests;
        }

        /**
         * getCanonicalHostName may perform a reverse name lookup, so building this string can be
         * slow.
         */
        public final String toString()
        {
            return "HTTP Server Connection from: " + m_conn.getRemoteInetAddress().getCanonicalHostName() + ":" + m_conn.getRemotePort() + " on " + HTTPServer.this.toString();
        }
    }

    /**
     * Changes only m_standardHeaders; HTTPServerResponse sets its Server header itself.
     */
    public void addStandardHeader(String headerName, String headerVal)
    {
        m_standardHeaders.put(headerName, headerVal);
    }

    public void removeStandardHeader(String headerName)
    {
        m_standardHeaders.remove(headerName);
    }

    private final void debug(String str)
    {
        debug(str, null);
    }

    /**
     * Prefixes each line with the formatted current time and this server's name. With an exception
     * it prints the message to standard out and the stack trace to standard error; without one it
     * appends the thread name.
     */
    private final void debug(String str, Throwable thrown)
    {
        String date = HTTPParseUtil.formatDate(System.currentTimeMillis(), new StringBuffer(32));
        if (thrown != null)
        {
            System.out.println("[" + date + "]" + this + str + ": Related Exception: " + thrown.getMessage());
            thrown.printStackTrace();
        }
        else
        {
            System.out.println("[" + date + "]" + this + str + " [Thread: " + Thread.currentThread().getName() + "]");
        }
    }

    public String toString()
    {
        return m_name;
    }

    /**
     * Request bound to its ConnectionContext, so marking it handled, aborting it or waiting for
     * body data is routed to the connection's dispatcher.
     */
    public final class HTTPServerRequest extends HTTPRequest implements IHTTPServerRequest
    {
        IHTTPRequestHandler m_handler = null;
        ConnectionContext m_context = null;
        IHTTPServerResponse m_response = null;
        /**
         * Set by abortRequest; processResponseState sends it in place of the regular response when
         * that is not ready.
         */
        IHTTPServerResponse m_abortResponse = null;
        /**
         * Dispatch time at which the handler was invoked; -1 until then, and it stays -1 for
         * requests answered with 404.
         */
        long m_timeReceived = -1;
        private final Object m_readMutex = new Object();
        /**
         * True while a thread waits in waitForReadReady; guarded by m_readMutex.
         */
        private boolean m_readWait = false;

        HTTPServerRequest(final HTTPConnection connection, final int transportMode, final ConnectionContext context)
        {
            super(connection, transportMode);
            m_context = context;
        }

        private final void setHandler(IHTTPRequestHandler handler)
        {
            m_handler = handler;
        }

        private final IHTTPRequestHandler getHandler()
        {
            return m_handler;
        }

        public final String debugConnectionState()
        {
            return m_context.toString();
        }

        /**
         * Only the first call notifies the context, which asks the dispatcher to read again.
         */
        public final void setHandled()
        {
            if (super.isHandled())
                return;

            super.setHandled();

            m_context.onRequestHandled(this);
        }

        public final void setHTTPServerResponse(HTTPServerResponse response)
        {
            super.setHTTPResponse(response);
        }

        public final IHTTPServerResponse getHTTPServerResponse()
        {
            return (IHTTPServerResponse) super.getResponse();
        }

        public void setTimeReceived(long timeReceived)
        {
            m_timeReceived = timeReceived;

        }

        public long getTimeReceived()
        {
            return m_timeReceived;
        }

        /**
         * For a thread reading the body when a read would block. It waits only if blockingOps
         * contains OP_READ and a wakeup could be queued, then waits on m_readMutex for up to
         * maxMsBeforeRetry ms until the dispatcher sees readable data or the connection closes.
         * The wakeup is queued while the mutex is held, so wakeupReadWait cannot notify before
         * wait releases it. A second concurrent waiter gets IllegalStateException, and a limit of
         * 0 waits without a time limit.
         */
        public final void waitForReadReady(EvsNetworkLinkResult result) throws InterruptedException
        {
            // don't wait for more data if we're finished or handled
            if (isHandled() || isFinished())
            {
                if (DEBUG_UNEXPECTED)
                {
                    HTTPServer.this.debug("waitForReadReady called on finished request");
                }
                return;
            }

            // only wait for read ready if there is a blocking read
            if ((result.blockingOps & SelectionKey.OP_READ) == SelectionKey.OP_READ)
            {
                synchronized (m_readMutex)
                {
                    if (m_readWait)
                        throw new IllegalStateException("Concurrent access to waitForReadReady is illegal");

                    try
                    {
                        m_readWait = true;
                        if (m_context.addRequestReadWakeup(this))
                        {
                            if (DEBUG_UNEXPECTED)
                            {
                                long start = System.currentTimeMillis();
                                // With DEBUG_UNEXPECTED the wait is capped at 10000 ms and a wait
                                // that runs out is logged.
                                long wait = Math.min(10000, result.maxMsBeforeRetry);
                                m_readMutex.wait(wait);
                                long elapsed = System.currentTimeMillis() - start;
                                if ((elapsed) >= wait)
                                {
                                    HTTPServer.this.debug("Waited for " + elapsed + " for read ready for: " + this);
                                }
                            }
                            else
                            {
                                m_readMutex.wait(result.maxMsBeforeRetry);
                            }
                        }
                    }
                    finally
                    {
                        m_readWait = false;
                    }
                }
            }
            else if (DEBUG_UNEXPECTED && result.blockingOps != 0)
            {
                HTTPServer.this.debug("waitForReadReady called without blocking read: " + result);
            }
        }

        /**
         * Called from the dispatcher's onSelect and from close(); it notifies only when a thread
         * is waiting.
         */
        public final void wakeupReadWait()
        {
            synchronized (m_readMutex)
            {
                if (m_readWait)
                {
                    m_readMutex.notifyAll();
                }
            }
        }

        /**
         * Builds an extra response on the same connection and context, for example to pass to
         * abortRequest.
         */
        public final IHTTPServerResponse buildNewResponse()
        {
            return new HTTPServerResponse(m_connection, 0, m_context);
        }

        /**
         * A null response is ignored; otherwise it replaces any earlier abort response and asks
         * the dispatcher to write.
         */
        public final void abortRequest(IHTTPServerResponse response)
        {
            if (response == null)
                return;
            m_abortResponse = response;
            m_context.onRequestAbort(this);
        }
    }

    /**
     * Response bound to a ConnectionContext; it sets the Server header at creation, and its first
     * setHandled call asks the dispatcher to write it.
     */
    final class HTTPServerResponse extends HTTPResponse implements IHTTPServerResponse
    {

        ConnectionContext m_context = null;

        HTTPServerResponse(final HTTPConnection connection, final int transportMode, final ConnectionContext context)
        {
            super(connection, transportMode);
            m_context = context;

            setHeader("Server", HTTPServer.SERVER_AGENT);
        }

        public final void setHandled()
        {
            if (super.isHandled())
                return;

            super.setHandled();
            m_context.onResponseHandled(this);
        }
    }
}
