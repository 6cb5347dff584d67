package progress.message.db.pse.util;

import com.odi.Session;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import progress.message.db.pse.IRWXLock;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.SessionConfig;

/**
 * DbMetrics calls the PSE API to collect database statistics and reports
 * them to the local log.
 * 
 */
public class DbMetrics extends DebugObject
{
    /**
     * The storage statistics collected from the PSE session counters
     */
    private static String m_storageMetrics[] = { "allocateCount     ",
                                                 "deletedBytes      ",
                                                 "deletedCount      ",
                                                 "readBytes         ",
                                                 "readCount         ",
                                                 "writeBytes        ",
                                                 "writeCount        ",
                                                 "transactionCount  ",
                                                 "logPagesRead      ",
                                                 "logPagesWrite     ",
                                                 "masterLogPageRead ",
                                                 "masterLogPageWrite",
                                                 "logFileSync       ",
                                                 "dataPagesWrite    ",
                                                 "dataPagesRead     ",
                                                 "masterPageWrite   ",
                                                 "masterPageRead    ",
                                                 "dataFileSync      " };

    /**
     * This holds one DbCounter per storage metric, in the order of m_storageMetrics, which is also
     * the output order.
     */
    private Vector m_dbCounters;
    private String m_dbName;
    private String m_dbShortName;
    private long m_start;

    // current counter value
    private int m_counter = -1;

    // the interval counter value
    private int m_maxctr;
    private Session m_session;

    // The DB R/W lock
    private IRWXLock m_lck;
    private boolean m_terminate;
    private long m_intervalSecs;
    private Thread m_metricsThread;
    private Object m_metricsThreadLockObj = new Object();

    /**
     * Constructor for counter mode.
     * 
     * @param dbname
     *            the name of the db for which stats are collected
     * @param dbShortname
     *            a shortened version of dbname - used in output
     * @param counter
     *            the counter value for which we report statistics.
     */
    public DbMetrics(String dbname, String dbShortname, int counter)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "DbMetrics " + dbShortname : null);

        m_dbCounters = new Vector();
        m_dbName = dbname;
        m_dbShortName = dbShortname;
        if (DEBUG)
            debug("dbShortname= " + dbShortname + " counter= " + counter);

        countersAddStorageMetrics(m_dbName);

        m_maxctr = counter;
    }

    /**
     * Constructor for timer mode.
     * 
     * @param dbname
     *            the name of the db for which stats are collected
     * @param dbShortname
     *            a shortened version of dbname - used in output
     * @param intervalsecs
     *            the interval in seconds for metrics reporting
     */
    public DbMetrics(String dbname, String dbShortname, long intervalsecs)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "DbMetrics " + dbShortname : null);

        m_dbCounters = new Vector();
        m_dbName = dbname;
        m_dbShortName = dbShortname;
        if (DEBUG)
            debug("dbShortname= " + dbShortname + " intervalSecs= "
                  + intervalsecs);

        countersAddStorageMetrics(m_dbName);

        m_intervalSecs = intervalsecs;
    }

    /**
     * sets up the counter values being collected
     * 
     * @param dbname
     *            the name of the db for which stats are collected
     */
    private void countersAddStorageMetrics(String dbname)
    {
        for (int i = 0; i < m_storageMetrics.length; i++) {
            // The padded names are trimmed to form the property key, so dbname "x" gives
            // "x.readBytes_statistics". The untrimmed name is kept so the log output lines up.
            String nameInDb = dbname + "." + m_storageMetrics[i].trim()
                              + "_statistics";
            m_dbCounters
                .addElement(new DbCounter(nameInDb, m_storageMetrics[i]));
            if (DEBUG)
                debug("Added metric " + nameInDb);
        }
        // This starts the elapsed-time clock used by updatectr.
        m_start = System.currentTimeMillis();
    }

    /**
     * Used in timer mode, starts the metrics thread
     * 
     * @param sess
     *            the PSE Session
     * @param lck A R/W lock for the database. It is acquired in Read mode in the MetricsThread while the stats are being gathered.
     */
    public void init(Session sess, IRWXLock lck)
    {
        // init is used in timer mode. The session and lock must be set before the thread starts,
        // because threadMain uses them straight away.
        m_session = sess;
        m_lck = lck;
        m_metricsThread = new MetricsThread();
        // A daemon thread does not keep the JVM running if terminate is never called.
        m_metricsThread.setDaemon(true); // make thread a daemon
        m_metricsThread.start();

        if (DEBUG)
            debug("MetricsThread started");
    }

    public void terminate()
    {
        // Setting the flag alone could leave the thread waiting a full interval. notifyAll wakes
        // it so it sees the flag at its next loop check.
        m_terminate = true;
        if (m_metricsThread != null && m_metricsThread.isAlive()) {
            synchronized (m_metricsThreadLockObj) {
                m_metricsThreadLockObj.notifyAll();
            }
        }
    }

    /**
     * Outputs the DB metrics to the local log
     * 
     * @param sess
     *            the PSE Session
     * @param header
     *            a header for the metrics about to be output
     * 
     * @return true if metrics were output to the log
     */
    public boolean outputMetrics(Session sess, String header)
    {
        // get values from the session
        Properties props = sess.getCounters(false);

        // update the counters
        Iterator it = m_dbCounters.iterator();
        // Every counter is advanced even when nothing is logged, so the next delta is measured
        // from this call. A zero sum of deltas means nothing is logged and false is returned.
        long sum = 0;
        while (it.hasNext()) {
            DbCounter ctr = (DbCounter) it.next();
            ctr.calcNextValue(props);
            sum += ctr.getValue();
        }

        // empty stats - don't output
        if (sum == 0)
            return false;

        // print
        it = m_dbCounters.iterator();
        SessionConfig.logMessage(header, SessionConfig.getLevelInfo());
        while (it.hasNext()) {
            DbCounter ctr = (DbCounter) it.next();
            StringBuffer strbuf = new StringBuffer(m_dbShortName);
            strbuf.append(": ");
            strbuf.append(ctr.getName());
            strbuf.append(" ");
            strbuf.append(ctr.getValue());

            SessionConfig.logMessage(strbuf.toString(), SessionConfig.getLevelInfo());
        }

        return true;
    }

    /**
     * Update a counter. Will output a report every m_maxctr times this
     * method is called.
     * 
     * @param sess
     *            the PSE Session
     */
    public void updatectr(Session sess)
    {
        // m_counter starts at -1, so the first call makes it 0 and reports at once. After that a
        // report comes every m_maxctr calls. m_maxctr must be non-zero for the modulo.
        m_counter++;

        if ((m_counter % m_maxctr) == 0) {
            //THis computes the elapsed time in seconds. Add one half of sec to round the value
            long t = (System.currentTimeMillis() - m_start + 500)/1000;
 
            // As an example of the rounding above, 1499 ms gives 1 sec and 1500 ms gives 2.
            String header = m_dbShortName + ": secs= " + t + " counter= "
                            + m_counter;
            outputMetrics(sess, header);

            // The clock restarts after each report, so secs covers only the latest run of calls.
            m_start = System.currentTimeMillis();
        }
    }

    /*
     * The MetricsThread is responsible for periodically outputting database
     * metrics via the logging interface.
     * 
     * The MetricsThread acquires a Read lock on the DB so that we ensure we are
     * not collecting statistics in a middle of an update.
     */
    public class MetricsThread extends DebugThread
    {
        MetricsThread()
        {
            super("MetricsThread");
        }

        public void threadMain()
        {
            // An interval of 0 gives wait(0), which waits until terminate notifies.
            long msecs = m_intervalSecs * 1000;
            // nodata counts consecutive intervals with no change and is shown in the next header.
            int nodata = 0;
            if (DEBUG)
                debug("starting; interval= " + msecs);

            try {
                // The thread stays joined to the PSE session for its whole life; Session.leave in
                // the finally undoes this on any exit.
                m_session.join();

                while (!m_terminate) {
                    // The read lock is held only while the counters are read and logged. It is
                    // released before the wait, so updates are not held off for the interval.
                    m_lck.acquireReadLock();
                    try {
                        String header = m_dbShortName
                                        + ": Stats for last interval; secs= "
                                        + m_intervalSecs + " nodata= " + nodata;
                        boolean hasData = outputMetrics(m_session, header);

                        if (hasData)
                            nodata = 0;
                        else
                            nodata++;
                    }
                    finally {
                        m_lck.releaseReadLock();
                    }

                    try {
                        synchronized (m_metricsThreadLockObj) {
                            // An interrupt ends the loop in the same way terminate does.
                            m_metricsThreadLockObj.wait(msecs);
                        }
                    }
                    catch (InterruptedException ex) {
                        // terminate if interrupted
                        break;
                    }
                }
            }
            finally {
                Session.leave();
            }
            if (DEBUG)
                debug("Exited ");
        }
    }
}
