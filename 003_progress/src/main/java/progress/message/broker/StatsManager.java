/*
 * Collects broker statistics in fixed refresh intervals and makes them available for reading,
 * publishing and file output. Providers are registered into a vector and an id-to-provider map.
 * The manager thread sleeps to each refresh boundary and calls intervalEnd on every provider,
 * adding each interval's length to a shared time keeper. An optional inner monitor thread wakes
 * every monitor interval and serialises the current rows through getStats, followed by any
 * management-container metrics data. It publishes the result as a message to a system topic and
 * appends it to a binary or text output file. The constructor must run before the static register
 * and unregister helpers are used, because it sets the shared instance they call.
 */
package progress.message.broker;

import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.impl.MetricIdentity;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mf.common.metrics.manager.impl.MetricsManager;
import com.bradetec.mq.components.BrokerMetricsHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import progress.message.broker.stats.ICounterProvider;
import progress.message.broker.stats.IStatsProvider;
import progress.message.broker.stats.LTotStatsObj;
import progress.message.broker.stats.StatsObj;
import progress.message.client.EGeneralException;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugThread;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * Manages statistics for the Broker and publishes them to the internal MQ topic
 *
 */
public class StatsManager extends DebugThread
    {
    /** Length of each refresh interval */
    public static long STATS_REFRESH_INTERVAL;

    /** Length of collection interval (contains subintervals) */
    public static long STATS_COLLECTION_INTERVAL;

    /** Monitor output format version */
    static int MONITOR_VERSION = 1;

    private StatsMetrics metrics;

    /**
     * Thread for writing statistics to an MQ session
     */
    private StatsMonitor statsMonitor;

    /**
     * Monitor period in milliseconds, converted from a setting in seconds. The monitor thread is
     * started only when this is greater than zero.
     */
    private int monitorInterval;

    /**
     * Topic that the monitor thread publishes each stats message to.
     */
    private static final String STATS_TOPIC = "SYS.stats.subscribe";

    /**
     * Supplies the admin session and admin connection that the monitor uses for publishing.
     */
    private AgentRegistrar reg;

    /**
     * Instance used by the static registerStatsObj and unregisterStatsObj. It is assigned in the
     * constructor, so a StatsManager must exist before those helpers are called. If several are
     * built, the newest one is used.
     */
    private static volatile StatsManager statsMgr;

    /**
     * Set from bit value 2 of debugFlags. It enables the debug collection-interval override and
     * the display of stats to the debug log.
     */
    private boolean debug_stats;

    /** Vector of statistics being published */
    private Vector<IStatsProvider> stats = new Vector<IStatsProvider>();

    /** map of available statistic id to collection obj */
    private LongHashTable<IStatsProvider> availableMetrics = new LongHashTable<IStatsProvider>();

    /** Length of each interval in ms */
    private long refreshInterval;

    /** Length of main interval in ms */
    private long collectionInterval;

    /** Number of subintervals per main interval */
    private int numSubintervals;

    /** Conditional display of stats to the debug log - for testing */
    private boolean doStatsDisplay;

    /** The amount of time between displays of stats to the debug log */
    private long statsDisplayInterval;

    /** Last time during period of active publishing that an interval occurred */
    private long lastRefresh;

    /** Last time stats were displayed */
    private long lastStatsDisplay;

    /** Total number of entries (i.e.) rows if you will per stats dump */
    private int numOutputValues;

    /** Keeps track of current memory in use */
    private StatsObj memoryStats;

    /**
     * Keeps track of the length of each interval.
     */
    private static class TimeKeeperHolder
        {
        /**
         * Held in a nested holder class, so it is created on first use. The constructor registers
         * it, and threadMain adds each measured interval length to it.
         */
        private static final LTotStatsObj TIME_KEEPER = new LTotStatsObj("TimeKeeper");
        }

    /**
     * Used for formatting date timestamps
     */
    private static DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT,
            DateFormat.SHORT);
    /**
     * kk gives hours in the range 1 to 24. A formatter that is not a SimpleDateFormat keeps the
     * locale's own short pattern.
     */
    static
        {
        // Set the desired format; DateFormat.SHORT does not show the same
        // number of year digits on every platform.
        if (DATE_FORMAT instanceof SimpleDateFormat)
            ((SimpleDateFormat)DATE_FORMAT).applyPattern("yy/MM/dd kk:mm:ss");
        }

    /**
     * Constructor for the StatsManager object
     */
    public StatsManager(AgentRegistrar agentreg)
        {
        super("StatsManager");
        this.reg = agentreg;
        // Makes this the instance that the static register helpers delegate to.
        this.statsMgr = this;
        this.metrics = new StatsMetrics();
        this.debug_stats = (debugFlags & 2) > 0;

        // The refresh interval is clamped to 5..60 seconds and then converted to milliseconds, so
        // a setting of 2 becomes 5000 ms and 90 becomes 60000 ms.
        int refresh = Config.METRICS_REFRESH_INTERVAL;
        if (refresh < 5)
            {
            refresh = 5;
            }
        if (refresh > 60)
            {
            refresh = 60;
            }
        refresh *= 1000;

        // The collection interval is clamped to 5..20 minutes and then converted to milliseconds,
        // so 10 becomes 600000 ms.
        this.collectionInterval = Config.METRICS_COLLECTION_INTERVAL;
        if (collectionInterval < 5)
            {
            collectionInterval = 5;
            }
        if (collectionInterval > 20)
            {
            collectionInterval = 20;
            }
        collectionInterval = collectionInterval * 60 * 1000;

        // No clamp is applied here. A value of zero or less means threadMain never starts the
        // monitor thread.
        this.monitorInterval = Config.METRICS_MONITOR_INTERVAL * 1000;

        // With debug stats on, a positive debug setting replaces the collection interval. It is
        // read in seconds and bypasses the 5..20 minute limits.
        if (this.debug_stats && Config.DEBUG_METRICS_COLLECTION_INTERVAL_SECS > 0)
            {
            collectionInterval = Config.DEBUG_METRICS_COLLECTION_INTERVAL_SECS;
            collectionInterval *= 1000;
            }

        this.refreshInterval = refresh;
        // Truncating division, for example 300000 / 45000 gives 6. A debug collection of 3000 ms
        // with a 5000 ms refresh gives 0, which is raised to 1.
        this.numSubintervals = (int)(collectionInterval / refreshInterval);
        if (numSubintervals < 1)
            {
            this.numSubintervals = 1;
            }
        // The collection interval is trimmed to a whole number of refresh intervals. With 45000 ms
        // and 6 subintervals it becomes 270000 ms rather than 300000.
        collectionInterval = refreshInterval * numSubintervals;

        // Stores the final values in the static fields. Each new instance overwrites them.
        this.STATS_COLLECTION_INTERVAL = collectionInterval;
        this.STATS_REFRESH_INTERVAL = refreshInterval;

        // Display to the debug log only happens when debug stats are on and the display setting,
        // given in seconds, is positive.
        this.doStatsDisplay = false;
        if (this.debug_stats && Config.DEBUG_METRICS_DISPLAY_INTERVAL > 0)
            {
            this.statsDisplayInterval = Config.DEBUG_METRICS_DISPLAY_INTERVAL * 1000;
            this.doStatsDisplay = true;
            }

        if (DEBUG)
            {
            debug("Created");
            debugStartIntervals();
            debug("statsDisplayInterval: " + statsDisplayInterval);
            debug("monitorInterval: " + monitorInterval);
            debug("Metrics Monitor Output: " + Config.METRICS_MONITOR_OUTPUT);
            }

        // Create a stats obj that counts memory used.
        // We connect this obj in as a stats output option
        //
        if (StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_SYSTEM))
            {
            // Counter provider whose value is whatever getMemory returns at the moment StatsObj
            // asks for it.
            this.memoryStats = new StatsObj(StatsMetrics.FACILITY_SYSTEM, new ICounterProvider()
                {
                public long getCurrentValue()
                    {
                    return getMemory();
                    }
                });

            // Configured before registration, because registerStat reads getNumOutputValues and
            // the statistic ids at that point.
            this.memoryStats.outputStatistic(GetStats.METRIC_CURRENT_MEMORY, 2);
            registerStat(this.memoryStats);
            }

        // Registered regardless of which facilities are enabled, so after construction the vector
        // holds at least the time keeper.
        registerStat(TimeKeeperHolder.TIME_KEEPER);
       }

    /**
     * Put in a callback to register the obj to the Stat factory
     *
     * @param obj
     *  counts hits and writes at end of interval
     */
    public static void registerStatsObj(IStatsProvider obj)
        {
        // Delegates to the instance set in the constructor. If no instance has been constructed,
        // the call on the null field throws NullPointerException.
        statsMgr.registerStat(obj);
        }

    /**
     * Remove this callback to register the obj to the Stat factory
     *
     * @param obj
     *  IStatsProvider counts hits and writes at end of interval
     */
    public static void unregisterStatsObj(IStatsProvider obj)
        {
        // Delegates to the constructed instance, with the same precondition as registerStatsObj.
        statsMgr.unregisterStat(obj);
        }

    /**
     * Return the TimeKeeper
     *
     * @return The timekeeper IStatsProvider
     */
    public static StatsObj getTimeKeeper()
        {
        // Returns the single shared time keeper, which the holder class creates on first access.
        return (StatsObj)TimeKeeperHolder.TIME_KEEPER;
        }

    /**
     * Adds stats object
     *
     * @param obj
     *  IStatsProvider
     */
    public synchronized final void registerStat(IStatsProvider obj)
        {
        // A null provider is rejected with an assertion failure before any counts or maps change.
        if (obj == null)
            {
            throw new EAssertFailure("Attempt to register null IStatsProvider");
            }
        if (DEBUG)
            {
            debug("Registering " + obj.toString());
            }
        // The row count grows with every registration and is reduced again by unregisterStat.
        this.numOutputValues += obj.getNumOutputValues();
        // The ids are read after init, so any ids that init sets up are included in the map.
        obj.init();
        Enumeration e = obj.getStatisticsIds();
        while (e.hasMoreElements())
            {
            int id = ((Integer)e.nextElement()).intValue();
            // Each id maps to the provider most recently registered with it. A provider registered
            // twice is added to the vector twice and its rows are counted twice.
            this.availableMetrics.put(id, obj);
            }
        this.stats.addElement(obj);
        }

    /**
     * Remove stats object
     *
     * @param obj
     *  IStatsProvider
     */
    public synchronized void unregisterStat(IStatsProvider obj)
        {
        // Rows are subtracted only if the provider was found in the vector, which keeps
        // numOutputValues equal to the sum over registered providers. removeElement drops only the
        // first occurrence.
        if (this.stats.removeElement(obj))
            {
            this.numOutputValues -= obj.getNumOutputValues();
            }
        // The ids are removed from the map even when the provider was not found in the vector.
        Enumeration e = obj.getStatisticsIds();
        while (e.hasMoreElements())
            {
            int id = ((Integer)e.nextElement()).intValue();
            this.availableMetrics.remove(id);
            }
        }

    /**
     * Write the current stats in the manager to a message
     *
     * @param msg
     *  empty message to add stats to
     * @return the message with the stats added
     * @exception IOException
     *   on error
     */
    public Message getStats(Message msg)
        throws IOException
        {
        if (DEBUG)
            {
            debug("GetStats(Message) called " + new Date());
            }
        // Layout is the refresh timestamp as a long, the total row count as an int, then each
        // provider's own rows in registration order.
        msg.writeLong(this.lastRefresh); // time stamp
        int numMetrics = this.numOutputValues;
        msg.writeInt(numMetrics); // total metrics

        Enumeration<IStatsProvider> entries = this.stats.elements();
        IStatsProvider obj = null;

        while (entries.hasMoreElements())
            {
            obj = entries.nextElement();
            // Providers with no output rows write nothing. They also added nothing to
            // numOutputValues when they were registered.
            if (obj.getNumOutputValues() > 0)
                {
                obj.write(msg);
                }
            }

        return msg;
        }

    /**
     * Write the current stats in the manager to a PrintWriter
     *
     * @param out
     *  writer to add stats to
     * @exception IOException
     *  error
     */
    public void getStats(PrintWriter out)
        throws IOException
        {
        if (DEBUG)
            {
            debug("GetStats(PrintWriter) called " + new Date());
            }
        // Same layout as the message form, written as one value per line of text.
        out.println(this.lastRefresh); // time stamp
        out.println(this.numOutputValues); // total metrics

        Enumeration<IStatsProvider> entries = this.stats.elements();
        IStatsProvider obj = null;

        while (entries.hasMoreElements())
            {
            obj = entries.nextElement();
            if (obj.getNumOutputValues() > 0)
                {
                obj.write(out);
                }
            }
        }

    /**
     * Write the current stats in the manager to a DataOutputStream
     *
     * @param out
     *  stream to add stats to
     * @exception IOException
     *  error
     */
    public void getStats(DataOutputStream out)
        throws IOException
        {
        if (DEBUG)
            {
            debug("GetStats(DataOutputStream) called " + new Date());
            }
        // Same layout as the message form in binary: an 8-byte timestamp, a 4-byte row count, then
        // the provider rows.
        out.writeLong(this.lastRefresh); // time stamp
        out.writeInt(this.numOutputValues); // total metrics

        Enumeration<IStatsProvider> entries = this.stats.elements();
        IStatsProvider obj = null;

        while (entries.hasMoreElements())
            {
            obj = entries.nextElement();

            if (obj.getNumOutputValues() > 0)
                {
                obj.write(out);
                }
            }
        }

    /**
     * Reset the current stats in the manager
     */
    public void resetStats()
        {
        // Calls reset on each registered provider in registration order, including the time keeper
        // while it is still registered.
        Enumeration<IStatsProvider> entries = this.stats.elements();

        while (entries.hasMoreElements())
            {
            IStatsProvider statsObj = entries.nextElement();

            if (DEBUG)
                {
                debug(System.currentTimeMillis() + " resetting: " + statsObj);
                }
            statsObj.reset();
            }
        }

    /**
     * Gets the metric registered previously. 0 is default value for not found.
     *
     * @param metricId
     *  the id of the metric to be returned
     * @return the value of the metric
     */
    public synchronized long getMetric(int metricId)
        {
        // Looks up the provider that registered this id. An unknown id returns 0, which is
        // indistinguishable from a statistic whose value is 0.
        IStatsProvider statsObj = this.availableMetrics.get(metricId);
        if (statsObj != null)
            {
            return statsObj.getStatisticValue(metricId);
            }
        return 0L;
        }

    /**
     * Return the providers of all available metrics
     *
     * @return an enumeration of the registered providers
     */
    public Enumeration<IStatsProvider> getMetricsIds()
        {
        // Returns the providers stored as the map's values, not the integer ids.
        return this.availableMetrics.elements();
        }

    /**
     * Return the amount of memory in use, taken from the Runtime.
     *
     * @return memory value for display
     */
    private long getMemory()
        {
        // Heap in use is total heap minus free heap. For example, 268435456 total and 100663296
        // free reports 167772160 bytes.
        Runtime rt = Runtime.getRuntime();
        long freeMem = rt.freeMemory();
        long totalMem = rt.totalMemory();
        if (DEBUG)
            {
            debug("freemem= " + freeMem + "; totalmem= " + totalMem);
            }
        return (totalMem - freeMem);
        }

    /**
     * Thread main: starts the monitor and ends the statistics intervals
     */
    public void threadMain()
        throws InterruptedException
        {
        // drop out of thread if exiting
        if (Broker.exiting)
            {
            return;
            }

        if (DEBUG)
            {
            debug("Starting StatsManager");
            debugStartIntervals();
            debug("monitorInterval: " + this.monitorInterval + " millisecs");
            debug("Metrics Monitor Output: " + Config.METRICS_MONITOR_OUTPUT);
            debug("statsDisplayInterval " + this.statsDisplayInterval);
            }

        // The monitor runs only for a positive monitor interval. If its constructor throws
        // EGeneralException, the manager carries on without it.
        if (this.monitorInterval > 0)
            {
            if (DEBUG)
                {
                debug("Starting stats monitor");
                }
            try
                {
                // Run the monitor as a daemon thread.
                this.statsMonitor = new StatsMonitor();
                // As a daemon thread, the monitor does not keep the JVM alive at shutdown.
                this.statsMonitor.setDaemon(true);
                this.statsMonitor.start();
                }
            catch (EGeneralException e)
                {
                if (DEBUG)
                    {
                    debug("Failure to start stats monitor - "+e, e);
                    }
                }
            }

        boolean anyOldStats = false;
        // Checks facility ids 0 through 6 for any enabled one. If none is enabled, this thread
        // returns before the interval loop, but a monitor that has already started keeps running.
        for (int i = 0; i < 7; i++)
            {
            if (StatsMetrics.areStatsEnabled(i))
                {
                anyOldStats = true;
                break;
                }
            }

        // no stats have been set on, shut thread down
        if (DEBUG)
            {
            debug("No old stats enabled, stop thread");
            }
        if (!anyOldStats)
            {
            return;
            }

        // The first interval ends one refresh interval from now
        this.lastRefresh = System.currentTimeMillis();
        // The first boundary is one refresh interval after start, and the display timer starts
        // from the same instant.
        long nextRefresh = this.lastRefresh + this.refreshInterval;
        this.lastStatsDisplay = this.lastRefresh;

        try
            {
            // Runs until the broker is exiting or this thread is interrupted.
            while (!Broker.exiting && !isInterrupted())
                {
                // Make sure we are asleep before walking the vector
                long sleepTime = 0;
                long currentTime = System.currentTimeMillis();
                if (currentTime < nextRefresh)
                    {
                    sleepTime = nextRefresh - currentTime;
                    if (DEBUG)
                        {
                        debug("Sleeping " + sleepTime);
                        }
                    Thread.sleep(sleepTime);
                    // After a sleep, the current time is taken as the boundary itself, so exactly
                    // one interval is due on a normal pass.
                    currentTime = nextRefresh;
                    }

                // If the current time is more than a whole collection interval past the boundary,
                // no catch-up is done and timing restarts from now. With a 600000 ms collection
                // interval, a lag of 720000 ms triggers a restart with no intervalEnd calls.
                if ((currentTime - nextRefresh) > this.collectionInterval)
                    {
                    if (DEBUG)
                        {
                        debug("Starting over " + new Date());
                        }

                    this.lastRefresh = System.currentTimeMillis();
                    nextRefresh = this.lastRefresh + this.refreshInterval;
                    this.lastStatsDisplay = this.lastRefresh;
                    continue;
                    }

                // Ends each due interval in turn and advances the boundary by one refresh interval
                // per pass. With a 5000 ms refresh, boundary 10000 and current time 21000, passes
                // run for 10000, 15000 and 20000, leaving the next boundary at 25000.
                while (nextRefresh <= currentTime)
                    {
                    // Duration is the real elapsed time since the previous pass ended, not the
                    // distance between boundaries.
                    long duration = System.currentTimeMillis() - this.lastRefresh;
                    if (DEBUG)
                        {
                        debug("About to do intervalEnd for duration " + duration);
                        }
                    //Keep track of the duration on the timeKeeper:
                    TimeKeeperHolder.TIME_KEEPER.add(duration);

                    Enumeration<IStatsProvider> entries = this.stats.elements();
                    while (entries.hasMoreElements())
                        {
                        IStatsProvider obj = entries.nextElement();
                        // execute this interval and collect next interval
                        obj.intervalEnd();
                        }
                    // lastRefresh is the timestamp that getStats writes, so readers see when the
                    // latest interval ended.
                    this.lastRefresh = System.currentTimeMillis();
                    nextRefresh += this.refreshInterval;
                    }

                // If we are displaying to the debug log for testing:
                if (this.statsDisplayInterval > 0)
                    {
                    // The comparison uses the loop's current time, which after a sleep is the
                    // boundary rather than the clock.
                    if ((currentTime - this.lastStatsDisplay) >= this.statsDisplayInterval)
                        {
                        // If enabled, write the stats to the debug log
                        if ((this.doStatsDisplay && this.stats.size() > 1))
                            {
                            debug("");
                            // A vector size above one means some provider besides the time keeper
                            // is registered. The value read is divided by 1000 and rounded, so
                            // 30400 prints as 30.
                            long duration = TimeKeeperHolder.TIME_KEEPER.getStatistic(1);
                            debug(
                                    "" + new Date() + "   Last Collection Interval: IntervalSecs= "
                                            + Math.round(duration / 1000.0));

                            Enumeration<IStatsProvider> entries = this.stats.elements();
                            while (entries.hasMoreElements())
                                {
                                IStatsProvider obj = entries.nextElement();

                                obj.debugWrite(SessionConfig.getLog());
                                }
                            }
                        // The display time advances even when nothing was printed, so the next
                        // check waits a full display interval.
                        this.lastStatsDisplay = currentTime;
                        }
                    }
                } // while
            } // try

        catch (InterruptedException ie)
            {
            // If we are exiting, then wrap up nicely
            if (Broker.exiting == false)
                {
                // An interrupt outside broker shutdown is passed on to the caller. During shutdown
                // the thread simply ends.
                throw ie;
                }
            }
        finally
            {
            if (DEBUG)
                {
                debug("Thread Exiting; Broker.exiting = " + Broker.exiting);
                }
            }
        }

    /**
     * Logs the computed refresh interval, collection interval and subinterval count. It is used by
     * both the constructor and threadMain.
     */
    private void debugStartIntervals()
        {
        debug("RefreshInterval: " + this.refreshInterval);
        debug("CollectionInterval: " + this.collectionInterval);
        debug("numSubintervals: " + this.numSubintervals);
        }

    /**
     * Single threaded access only.
     *
     * @return The stats currently being tracked.
     */
    Enumeration<IStatsProvider> getStats()
        {
        // Returns an enumeration over the live vector of registered providers.
        return this.stats.elements();
        }

    /**
     * Returns the number of rows of statistics being tracked. Single threaded access only.
     *
     * @return The number of rows of statistics being tracked.
     */
    int getNumOutputValues()
        {
        // Sum of getNumOutputValues over registered providers, as kept by registerStat and
        // unregisterStat.
        return this.numOutputValues;
        }

    /**
     * Thread that periodically publishes broker stats to an MQ destination and writes them to the monitor output file.
     */
    class StatsMonitor extends DebugThread
        {
        /**
         * Stays null when monitor events are off or the dedicated connection fails, and publishing
         * is skipped while it is null.
         */
        Session statsPubSession;
        String statsTopic = STATS_TOPIC;
        boolean dedicatedConnection = false;
        Connection statsConnection;
        /**
         * Only one of these two streams is opened, chosen by binary. Both stay null if the file
         * cannot be created, and then file output is skipped.
         */
        PrintWriter statsOutAscii;
        DataOutputStream statsOutBinary;
        /**
         * Start time of the current monitor pass. Each sleep targets this time plus
         * monitorInterval.
         */
        long lastMonitorTime;
        private boolean binary = true;
        /**
         * Null when no registrar is available. In that case no metrics data, headers or reset
         * markers are produced.
         */
        MetricsManager m_metricsManager;
        /**
         * The file and the published message each track separately whether their metrics header
         * still has to be written.
         */
        boolean m_writeMetricsHeader = true;
        boolean m_pubMetricsHeader = true;
        /**
         * Set by the reset callback of the watch statistic and cleared at the end of each monitor
         * pass.
         */
        boolean m_metricsManagerReset = false;

        /**
         * Chooses the publishing session and the output file. Each failure is caught, so the
         * monitor still runs with whichever outputs were set up.
         */
        StatsMonitor()
            throws EGeneralException
            {
            super("StatsMonitor");
            
            // Do not use binary for monitor output when in DEBUG mode.
            if(DEBUG)
                binary = false;

            m_metricsManager = (MetricsManager)BrokerMetricsHelper.getMetricsRegistrar();

            // Publishing requires monitor events to be on. Without a dedicated connection, the
            // shared admin session is used.
            if (Config.METRICS_MONITOR_EVENTS)
                {
                if (!Config.METRICS_MONITOR_CONNECTION)
                    {
                    if (DEBUG)
                        {
                        debug("Using default Admin Session");
                        }
                    statsPubSession = StatsManager.this.reg.getAdminSession();
                    }
                else
                    {
                    if (DEBUG)
                        {
                        debug("Constructing dedicated connection and session");
                        }
                    dedicatedConnection = true;
                    try
                        {
                        statsConnection = new Connection("StatsMonitor", null, new MessageHandler(
                                null, true, true));
                        // The dedicated connection is connected through the admin connection. Any
                        // failure here leaves statsPubSession null.
                        statsConnection.connect(StatsManager.this.reg.getAdminConnection());
     
                        statsPubSession = statsConnection.getDefaultSession();
     
                        }
                    catch (Exception e)
                        {
                        if (DEBUG)
                            {
                            debug("Failure to construct dedicated connection - "+e, e);
                            }
     
                        }
                    }
                }

            // The file is opened, and its header written, only when an output path is configured.
            if (Config.METRICS_MONITOR_OUTPUT != null)
                {
                if (DEBUG)
                    {
                    debug("Creating " + (binary ? "binary " : "") + "output file "
                          + Config.METRICS_MONITOR_OUTPUT);
                    }
                try
                    {
                    FileOutputStream out = new FileOutputStream(new File(
                            Config.METRICS_MONITOR_OUTPUT));
                    if (binary)
                        {
                        statsOutBinary = new DataOutputStream(out);
                        // writeHeader writes through writeString, writeInt and writeLong, which
                        // need the stream selected by binary to be set first.
                        writeHeader();
                        statsOutBinary.flush();
                        }
                    else
                        {
                        statsOutAscii = new PrintWriter(out);
                        writeHeader();
                        statsOutAscii.flush();
                        }
                    }
                catch (Exception e)
                    {
                    if (DEBUG)
                        {
                        debug("Failure to create file " + Config.METRICS_MONITOR_OUTPUT + " - "+e, e);
                        }
                    }
                }
            }

        /**
         * Each pass waits for the interval, fetches metrics data, publishes, writes the file, and
         * then clears the reset flag.
         */
        public void threadMain()
            {
            if (Broker.exiting)
                {
                return;
                }

            if (DEBUG)
                {
                debug("Starting with interval = " + monitorInterval + " ms Events = "
                        + Config.METRICS_MONITOR_EVENTS + " Output = "
                        + Config.METRICS_MONITOR_OUTPUT + " MetricsManager available = "
                        + (m_metricsManager != null));
                }

            if (m_metricsManager != null)
                {
                // A placeholder statistic is registered only so that resetStatistic reports when
                // the metrics manager resets. updateStatistic does nothing.
                IStatisticProvider[] providers = new IStatisticProvider[] {new IStatisticProvider()
                    {
                    public void updateStatistic(ISampledStatistic statistic)
                        {
                        // nothing to do
                        }

                    public void resetStatistic(ISampledStatistic statistic)
                        {
                        if (DEBUG)
                            {
                            debug("Metrics Manager Reset called");
                            }
                        m_metricsManagerReset = true;
                        }
                    } };

                IStatistic watch = StatisticsFactory.createStatistic((short)0,
                        false, providers, (short)0);
                m_metricsManager.registerStatistic(watch);
                }

            lastMonitorTime = System.currentTimeMillis();
            while (!Thread.interrupted() && !Broker.exiting)
                {
                long now = System.currentTimeMillis();
                // Sleeps until one interval after the last pass started. With a 30000 ms interval,
                // last pass at 100000 and now 112000, it sleeps 18000. A pass longer than the
                // interval starts the next one at once.
                long sleepTime = lastMonitorTime + monitorInterval - now;
                if (sleepTime > 0)
                    {
                    try
                        {
                        Thread.sleep(sleepTime);
                        }
                    catch (InterruptedException ie)
                        {
                        // An interrupt during the sleep ends the monitor loop.
                        break;
                        }
                    }

                lastMonitorTime = System.currentTimeMillis();
                IMetricsData metricsData = null;
                if (m_metricsManager != null)
                    {
                    // After a reset, both the file and the published message write their metrics
                    // header again on this pass.
                    metricsData = getMetricsData();

                    // The metrics manager was reset so write the headers again.
                    if (m_metricsManagerReset)
                        {
                        m_writeMetricsHeader = true;
                        m_pubMetricsHeader = true;
                        }
                    }

                if (statsPubSession != null)
                    {
                    try
                        {
                        if (DEBUG)
                            {
                            debug(System.currentTimeMillis() + ": Publishing to " + statsTopic);
                            }
                        // The message body is the broker name, then the manager's stats layout,
                        // then the metrics data records.
                        Message m = new Message(statsTopic);
                        m.writeUTF(Config.BROKER_NAME);

                        Message msg = StatsManager.this.getStats(m);
                        Message msg1 = writeMetricsData(msg, metricsData);

                        Envelope env = new Envelope(msg1);
                        // Published non-persistent, without receipt notification and in no-ack
                        // mode. A failure is only logged in DEBUG mode, and the next pass tries
                        // again.
                        statsPubSession.publishInternal(env, 0 /* non persistent */,
                                false /* no receipt notif */, true /* noAckMode */);
                        }
                    catch (Exception e)
                        {
                        if (DEBUG)
                            {
                            debug("Failure to publish to " + statsTopic + " - "+e, e);
                            }
                        }
                    }

                // File output uses the same stats layout followed by the metrics records, and is
                // flushed on every pass.
                if (binary)
                    {
                    if (statsOutBinary != null)
                        {
                        try
                            {
                            debugWritingTo();
                            StatsManager.this.getStats(statsOutBinary);
                            writeMetricsData(metricsData);
                            statsOutBinary.flush();
                            }
                        catch (Exception e)
                            {
                            debugWriteFailure(e);
                            }
                        }
                    }
                else
                    {
                    if (statsOutAscii != null)
                        {
                        try
                            {
                            debugWritingTo();
                            StatsManager.this.getStats(statsOutAscii);
                            writeMetricsData(metricsData);
                            statsOutAscii.flush();
                            }
                        catch (Exception e)
                            {
                            debugWriteFailure(e);
                            }
                        }
                    }
                // Cleared only after both outputs have had the chance to write their reset marker
                // on this pass.
                m_metricsManagerReset = false;
                }
            }

        private void debugWriteFailure(Exception e)
            {
            if (DEBUG)
                {
                debug("Failure to write to " + Config.METRICS_MONITOR_OUTPUT + " - "+e, e);
                }
            }

        private void debugWritingTo()
            {
            if (DEBUG)
                {
                debug(System.currentTimeMillis() + ": Writing to " + Config.METRICS_MONITOR_OUTPUT);
                }
            }

        /**
         * Reads all metrics data in one call. In DEBUG mode it also logs each metric's timestamp,
         * identity, hash and value.
         */
        private IMetricsData getMetricsData()
            {
            if (m_metricsManager == null)
                {
                return null;
                }

            IMetricsData metricsData = m_metricsManager.getAllMetricsData();
            if (DEBUG)
                {
                long now = System.currentTimeMillis();
                debug("[" + DATE_FORMAT.format(new Date(now)) + "] ****** MF Metrics Data ********");

                IMetric[] metrics = metricsData.getMetrics();
                for (int i = 0; i < metrics.length; i++)
                    {
                    long timestamp = metrics[i].getCurrencyTimestamp();
                    IMetricIdentity id = metrics[i].getMetricIdentity();
                    long hash = ((MetricIdentity)id).getHash();
                    long value = metrics[i].getValue();
                    String time = "[" + DATE_FORMAT.format(new Date(timestamp)) + "]";
                    debug(time + " " + id + "(" + hash + ")  = " + value);
                    }
                }
            return metricsData;
            }

        /**
         * File record is an optional *RESET marker, the metrics header on first use or after a
         * reset, then *DATA, the data timestamp, the metric count, and one hash and value pair of
         * longs per metric. Null data writes nothing.
         */
        void writeMetricsData(IMetricsData data)
            {
            if (data == null)
                {
                return;
                }
            IMetric[] metrics = data.getMetrics();
            if (m_metricsManagerReset)
                {
                writeString("*RESET");
                }
            if (m_writeMetricsHeader)
                {
                writeMetricsHeader(data);
                m_writeMetricsHeader = false;
                }

            long timestamp = data.getCurrencyTimestamp();
            writeString("*DATA");
            writeLong(timestamp);
            writeInt(metrics.length);
            for (int i = 0; i < metrics.length; i++)
                {
                IMetricIdentity id = metrics[i].getMetricIdentity();
                long hash = ((MetricIdentity)id).getHash();
                long value = metrics[i].getValue();
                writeLong(hash);
                writeLong(value);
                }
            }

        /**
         * Builds the same record for the published message, using the marker text *RESET* and a
         * header tracked by m_pubMetricsHeader. IOExceptions from writeUTF are dropped.
         */
        private Message writeMetricsData(Message msg, IMetricsData data)
            {
            if (data == null)
                {
                return msg;
                }

            IMetric[] metrics = data.getMetrics();
            if (m_metricsManagerReset)
                {
                try
                    {
                    msg.writeUTF("*RESET*");
                    }
                catch (IOException e)
                    {
                    }
                }
            if (m_pubMetricsHeader)
                {
                writeMetricsHeader(msg, data);
                m_pubMetricsHeader = false;
                }

            try
                {
                msg.writeUTF("*DATA");
                }
            catch (IOException e)
                {
                }

            long timestamp = data.getCurrencyTimestamp();
            msg.writeLong(timestamp);

            //Write the count as an int. If more then 2 Billion change to a long:
            msg.writeInt(metrics.length);
            for (int i = 0; i < metrics.length; i++)
                {
                IMetricIdentity id = metrics[i].getMetricIdentity();
                long hash = ((MetricIdentity)id).getHash();
                long value = metrics[i].getValue();
                msg.writeLong(hash);
                msg.writeLong(value);
                }
            return msg;
            }

        /**
         * Format and write the statistics header to the monitor output
         *
         */
        final void writeHeader()
            {
            // Header layout is the banner, the format version, the three configured interval
            // settings, the broker name, the row count, then one id and description string per
            // statistic id.
            long now = System.currentTimeMillis();
            String banner = "SonicMQ Metrics Monitor Output File - created on " +
            DATE_FORMAT.format(new Date(now)) +
            "\nBy broker" + " \"" + Config.BROKER_NAME + "\" " + Config.RELEASE + prAccessor.getString("STR274") +  32 + "\n";
           
           if (m_metricsManager != null)
               {
               banner += "\n in Management Container\n";
               }
           writeString(banner);
           writeInt(MONITOR_VERSION);

           // These are the configured values as given, not the clamped values the constructor
           // computes.
           writeInt(Config.METRICS_REFRESH_INTERVAL);
           writeInt(Config.METRICS_COLLECTION_INTERVAL);
           writeInt(Config.METRICS_MONITOR_INTERVAL);
           writeString(Config.BROKER_NAME);
           writeInt(numOutputValues);

           // Inverts GetStats.metricKeys from key-to-id into id-to-key, so each id's key can be
           // looked up.
           HashMap idToKey = new HashMap();
           Enumeration keys = GetStats.metricKeys.keys();
           while (keys.hasMoreElements())
               {
               Object k = keys.nextElement();
               idToKey.put(GetStats.metricKeys.get(k), k);
               }

           // Only providers registered before the monitor was constructed appear in this header.
           Enumeration<IStatsProvider> entries = stats.elements();
           IStatsProvider obj = null;
           
           while (entries.hasMoreElements())
               {
               obj = entries.nextElement();
               Enumeration ids = obj.getStatisticsIds();
               while (ids.hasMoreElements())
                   {
                   int id = ((Integer)ids.nextElement()).intValue();
                   String key = (String)idToKey.get(new Integer(id));
                   // An id with no key gets an empty key. A missing caption is written as the text
                   // null by string concatenation.
                   if (key == null)
                       {
                       key = "";
                       }
                   int type = obj.getStatisticType(id);
                   String caption = (String)GetStats.metricCaptions.get(new Integer(id));
                   writeInt(id);
                   // Description is the facility name, key, statistic type and caption, joined by
                   // semicolons.
                   writeString(StatsMetrics.getFacilityName(obj.getFacilityId()) + ";" + key + ";"
                           + type + ";" + caption);
                   }
               }
           flush();
           }

        /**
         * Writes *HEADER, the metrics manager's collection and refresh intervals, and the metric
         * count. Then, for each metric with info, it writes the hash and a semicolon-joined line
         * of name, type, instance, dynamic, description, alert support and units.
         */
        private void writeMetricsHeader(IMetricsData data)
            {
            if (data == null)
                {
                return;
                }

            writeString("*HEADER");
            writeLong(m_metricsManager.getCollectionInterval());
            writeLong(m_metricsManager.getRefreshInterval());

            IMetric[] metrics = data.getMetrics();
            writeInt(metrics.length);
            for (int i = 0; i < metrics.length; i++)
                {
                IMetricIdentity id = metrics[i].getMetricIdentity();
                String name = id.getName();
                long hash = ((MetricIdentity)id).getHash();

                IMetricInfo info = m_metricsManager.getMetricInfo(id);
                if (info != null)
                    {
                    String desc = info.getDescription();
                    boolean isInstance = info.isInstanceMetric();
                    boolean isDynamic = info.isDynamic();
                    short type = info.getValueType();
                    boolean supportsHi = info.supportsHighThresholdAlerts();
                    boolean supportsLo = info.supportsLowThresholdAlerts();
                    String units = info.getUnits();
                    if (DEBUG)
                        {
                        debug("\nMetric = " + name + "\ntype = " + type + "\nhash = " + hash
                              + "\ndynamic = " + isDynamic + "\ninstance = " + isInstance
                              + "\ndesc = " + desc + "\nAlerts: High = " + supportsHi + " Low = "
                              + supportsLo + " Units = " + units);
                        }
                    String del = ";";
                    writeLong(hash);
                    writeString(name + del + type + del + isInstance + del + isDynamic + del + desc
                                + del + supportsHi + del + supportsLo + del + units);
                    }
                }
            flush();
            }

        /**
         * Message form of the metrics header, with the same fields in the same order. IOExceptions
         * from writeUTF are dropped.
         */
        private Message writeMetricsHeader(Message msg, IMetricsData data)
            {
            if (data == null)
                {
                return msg;
                }

            try
                {
                msg.writeUTF("*HEADER");
                }
            catch (IOException e)
                {
                }

            msg.writeLong(m_metricsManager.getCollectionInterval());
            msg.writeLong(m_metricsManager.getRefreshInterval());

            IMetric[] metrics = data.getMetrics();
            msg.writeInt(metrics.length);
            for (int i = 0; i < metrics.length; i++)
                {
                IMetricIdentity id = metrics[i].getMetricIdentity();
                String name = id.getName();
                long hash = ((MetricIdentity)id).getHash();

                IMetricInfo info = m_metricsManager.getMetricInfo(id);
                if (info != null)
                    {
                    String desc = info.getDescription();
                    boolean isInstance = info.isInstanceMetric();
                    boolean isDynamic = info.isDynamic();
                    short type = info.getValueType();
                    boolean supportsHi = info.supportsHighThresholdAlerts();
                    boolean supportsLo = info.supportsLowThresholdAlerts();
                    String units = info.getUnits();
                    if (DEBUG)
                        {
                        debug("\nMetric = " + name + "\ntype = " + type + "\nhash = " + hash
                              + "\ndynamic = " + isDynamic + "\ninstance = " + isInstance
                              + "\ndesc = " + desc + "\nAlerts: High = " + supportsHi + " Low = "
                              + supportsLo + " Units = " + units);
                        }
                    String del = ";";
                    msg.writeLong(hash);
                    try
                        {
                        msg.writeUTF(name + del + type + del + isInstance + del + isDynamic + del
                                     + desc + del + supportsHi + del + supportsLo + del + units);
                        }
                    catch (IOException e)
                        {
                        }
                    }
                }
            return msg;
            }

        /**
         * Writes to whichever stream binary selects: writeUTF in binary mode, otherwise one text
         * line. IOExceptions in binary mode are dropped.
         */
        void writeString(String s)
            {
            if (binary)
                {
                try
                    {
                    statsOutBinary.writeUTF(s);
                    }
                catch (IOException e)
                    {
                    }
                }
            else
                statsOutAscii.println(s);
            }

        /**
         * Writes a 4-byte int in binary mode, or a text line otherwise.
         */
        void writeInt(int n)
            {
            if (binary)
                {
                try
                    {
                    statsOutBinary.writeInt(n);
                    }
                catch (IOException e)
                    {
                    }
                }
            else
                statsOutAscii.println(n);
            }

        /**
         * Writes an 8-byte long in binary mode, or a text line otherwise.
         */
        void writeLong(long n)
            {
            if (binary)
                {
                try
                    {
                    statsOutBinary.writeLong(n);
                    }
                catch (IOException e)
                    {
                    }
                }
            else
                statsOutAscii.println(n);
            }

        /**
         * Flushes whichever stream binary selects. In binary mode a flush failure is ignored.
         */
        void flush()
            {
            if (binary)
                {
                try
                    {
                    statsOutBinary.flush();
                    }
                catch (IOException e)
                    {
                    }
                }
            else
                statsOutAscii.flush();
            }
        }
    }
