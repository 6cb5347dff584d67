/*
 * Takes one snapshot of every live thread and formats it as a text thread dump with lock, deadlock
 * and per-thread CPU details. The constructor does all the collection: it gathers ThreadInfo
 * records from the thread management bean, Thread objects from the root thread group, and the
 * deadlocked thread ids, then builds id-keyed maps. The show methods later only read those maps.
 * Static fields carry the start time and CPU statistics of the most recent snapshot, so each new
 * instance can compute how much CPU every thread used since the previous one. Lock queries go
 * through reflection; if the static lookups fail, lock detail falls back to the plain lock name.
 */
package com.bradetec.sdf.threads;

import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.threads.ThreadCPUStats.StatEntry;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThreadDump {
    /**
     * Read once at class load from a boolean system property; when set, the reason lock support
     * was disabled is printed to stderr.
     */
    private final static boolean DEBUG = Boolean.getBoolean("Sonic.sdf.ThreadDumpDebug");

    // JDK1.6 classes
    static Class<?> LockInfo_CLASS = null;
    static Class<?> MonitorInfo_CLASS = null;
    
    static Method dumpAllThreads_METHOD = null;
    static Method findDeadlockedThreads_METHOD = null;
    static Method getLockInfo_METHOD = null;
    static Method getLockedMonitors_METHOD = null;
    static Method getLockedSynchronizers_METHOD = null;
    static Method getLockClassName_METHOD = null;
    static Method getLockIdentityHashCode_METHOD = null;
    static Method getLockedStackDepth_METHOD = null;
    /**
     * Stays true only if every reflective lookup in the static block succeeds; one failure turns
     * off all lock detail for the life of the class.
     */
    private static boolean s_lockInfoSupported = true;
    private static final LockDetail[] EMPTY_LOCK_ARRAY = new LockDetail[0];

    /**
     * The top of the thread group tree, so that a recursive enumerate reaches threads in every
     * group.
     */
    private static ThreadGroup s_rootThreadGroup = null;
    
    /**
     * One shared bean serves every instance; all thread, CPU and deadlock queries go through it.
     */
    private static final ThreadMXBean s_threadMXBean = ManagementFactory.getThreadMXBean();
    private static final String INDENT = "    ";
    private static final DecimalFormat s_cpuPercentFormat = new DecimalFormat("###0.00");
    /**
     * Threads whose share of CPU over the last period is below 0.01 percent are left out of the
     * CPU usage list.
     */
    private static final Float CPU_USAGE_DISPLAY_THRESHOLD = 0.01f; // 0.01%
    
    private long m_startTime, m_endTime, m_prevTime;
    private Map<Long, ThreadInfo> m_mgmtThreads;
    private Map<Long, Thread> m_runtimeThreads;
    private long[] m_deadlockedThreads;
    
    private ThreadCPUStats m_cpuStats = null;
    private boolean m_cpuUsageAvailable = false;
    
    // these required to compute CPU usage
    private static long s_savedTime = -1; // time of most recent thread dump
    /**
     * The CPU statistics of the previous snapshot. They are replaced at the end of every
     * constructor, so instances made later depend on the ones made earlier.
     */
    private static ThreadCPUStats s_savedCpuStats = null;
    
    /**
     * With this value the timeout is 15 * 60 * 1000 = 900,000 ms between snapshots.
     */
    static final long SAVED_CPU_STATS_TIMEOUT_MINS = 15;

    static {
        // get the root thread group.   Needed when calling enumerate() for getting threads
        // from the runtime
        s_rootThreadGroup = Thread.currentThread().getThreadGroup();
        // Walk up parent links until the group with no parent is reached, starting from the group
        // of whichever thread loads the class.
        ThreadGroup tg = s_rootThreadGroup.getParent();
        while (tg != null) {
            s_rootThreadGroup = tg;
            tg = s_rootThreadGroup.getParent();
        }
        
        // All lookups share one try block, so any missing class or method leaves the later fields
        // null and disables lock support as a whole.
        try {
            // JDK1.6 - try to get Methods that support querying of lock status.
            // these calls will fail if running with JDK1.5.
            LockInfo_CLASS = Class.forName("java.lang.management.LockInfo");
            MonitorInfo_CLASS = Class.forName("java.lang.management.MonitorInfo");
            dumpAllThreads_METHOD = ThreadMXBean.class.getMethod("dumpAllThreads", Boolean.TYPE, Boolean.TYPE);
            findDeadlockedThreads_METHOD = ThreadMXBean.class.getMethod("findDeadlockedThreads");
            
            getLockInfo_METHOD = ThreadInfo.class.getMethod("getLockInfo");
            getLockedMonitors_METHOD = ThreadInfo.class.getMethod("getLockedMonitors");
            getLockedSynchronizers_METHOD = ThreadInfo.class.getMethod("getLockedSynchronizers");

            getLockClassName_METHOD = LockInfo_CLASS.getMethod("getClassName");
            getLockIdentityHashCode_METHOD = LockInfo_CLASS.getMethod("getIdentityHashCode");
            getLockedStackDepth_METHOD = MonitorInfo_CLASS.getMethod("getLockedStackDepth");
        }
        catch (Throwable e) {
            // Fields set before the failure keep their values; getThreadsFromMgmt and
            // getDeadlockedThreads test their own Method for null and do not check this flag.
            s_lockInfoSupported = false;
            if (DEBUG) {
                System.err.println("SDF thread dump: Lock info support disabled due to:");
                e.printStackTrace();
            }
        }
    }
    
    public ThreadDump() {
        m_startTime = System.currentTimeMillis();

        // capture the thread details
        ThreadInfo[] mgmtThreads = getThreadsFromMgmt();
        Thread[] runtimeThreads = getThreadsFromRuntime();
        
        // Taken after both thread lists and before the end time is recorded, so the elapsed time
        // covers all three queries.
        m_deadlockedThreads = getDeadlockedThreads();

        m_endTime = System.currentTimeMillis();
        
        // get CPU times for all threads (if supported and enabled)
        // - must be done immediately before build maps since some of the threads will have terminated.
        if(s_threadMXBean.isThreadCpuTimeSupported() && s_threadMXBean.isThreadCpuTimeEnabled()) {
            // CPU times are read right after collection, before the maps are built, so as few
            // threads as possible have ended; a result below zero means the time is not available
            // for that thread and no entry is added.
            m_cpuStats = new ThreadCPUStats(mgmtThreads.length);
            for (ThreadInfo ti : mgmtThreads) {
                // there may be null's due to threads that terminated
                if (ti != null) {
                    long tid = ti.getThreadId();
                    long cpuTime = s_threadMXBean.getThreadCpuTime(tid);
                    if (cpuTime >= 0) {
                        m_cpuStats.addStat(tid, cpuTime);
                    }
                }
            }            
        }
        
        // build map of all management threads
        m_mgmtThreads = new LinkedHashMap<Long, ThreadInfo>(mgmtThreads.length);
        // LinkedHashMap keeps the order the bean returned, and showThreads prints in that order.
        // Null entries stand for threads that ended during collection and are skipped.
        for (ThreadInfo ti : mgmtThreads) {
            if (ti != null) {
                m_mgmtThreads.put(ti.getThreadId(), ti);
            }
        }

        //build map of all runtime threads (used to get priority/daemon)
        m_runtimeThreads = new HashMap<Long, Thread>(runtimeThreads.length);
        for (Thread t : runtimeThreads) {
            if (t != null) {
                m_runtimeThreads.put(t.getId(), t);
            }
        }
        
        // On the first snapshot s_savedTime is -1, so the gap is always larger than 900,000 ms and
        // no usage is computed. For example, a snapshot at 1,000,000 ms after one at 50,000 ms
        // gives a gap of 950,000 ms, which also resets.
        if ((m_startTime - s_savedTime) > (SAVED_CPU_STATS_TIMEOUT_MINS * 60 * 1000)) {
            // last call was too long ago.  Reset so we don't attempt CPU usage computation.
            s_savedCpuStats = null;
        }
        
        // compute CPU usage in last period from this thread dump and the last thread dump
        if (m_cpuStats != null && s_savedCpuStats != null) {
            // Only threads present in both snapshots get a usage value; a thread started or ended
            // in between keeps an entry with no computed period.
            Set<Long> allThreadIds = m_mgmtThreads.keySet();
            for (long tid : allThreadIds) {
                ThreadCPUStats.StatEntry oldStat = s_savedCpuStats.getStat(tid);
                ThreadCPUStats.StatEntry newStat = m_cpuStats.getStat(tid);
                if (oldStat != null && newStat != null) {
                    newStat.computeUsageInLastPeriod(oldStat);
                }
            }
            
            // this snapshot has cpu usage data
            m_cpuUsageAvailable = true;
        }
        
        // Recorded before the static is overwritten, so it holds the start time of the previous
        // snapshot, or -1 if there was none.
        m_prevTime = s_savedTime;
        
        // save time and cpu usage values for the next thread dump
        s_savedTime = m_startTime;
        // If CPU timing is off, this stores null, and the next snapshot will show no usage.
        s_savedCpuStats = m_cpuStats;
    }
    
    public long getStartTime() {
        return m_startTime;
    }
    
    public long getElapsedTime() {
        return m_endTime - m_startTime;
    }
    
    public long getPreviousThreadDumpTime() {
        return m_prevTime;
    }
    
    public int getThreadCount() {
        return m_mgmtThreads.size();
    }
    
    public int getDeadlockedThreadCount() {
        // Both deadlock queries return null when no thread is deadlocked, so null counts as zero.
        return (m_deadlockedThreads == null) ? 0 : m_deadlockedThreads.length;
    }
    
    public void showThreads(IStateWriter writer) throws IllegalArgumentException, IllegalAccessException,
    InvocationTargetException, IOException {
        Collection<ThreadInfo> threads = m_mgmtThreads.values();
        // Each thread is printed as a block followed by an empty line.
        for (ThreadInfo ti : threads) {
            printThreadInfo(writer, ti);
            writer.writeln();
        }
    }
    
    public void showDeadlockedThreads(IStateWriter writer) throws IOException {
        if (m_deadlockedThreads == null) {
            return;
        }
        
        for (long deadlockedTid : m_deadlockedThreads) {
            // The deadlock list and the thread list come from separate queries, so a deadlocked id
            // may be missing from the map; such threads get a one-line placeholder.
            ThreadInfo dt = m_mgmtThreads.get(deadlockedTid);
            if (dt != null) {
                writer.writeln("\"" + dt.getThreadName() + "\"" + " (tid=0x" + Long.toHexString(deadlockedTid)  + ")");
                writer.writeln(INDENT + "waiting for " + dt.getLockName());
                writer.writeln(INDENT + "which is held by \"" + dt.getLockOwnerName() + "\"" +
                               " (tid=0x" + Long.toHexString(dt.getLockOwnerId())  + ")");
                
            }
            else {
                writer.writeln("Thread tid=0x" + Long.toHexString(deadlockedTid) + " - no details available");
            }
        }
    }
    
    public void showCpuUsage(IStateWriter writer, int maxThreads) throws IOException {
        // Usage is available only when this snapshot and a recent previous one both had CPU
        // timing.
        if (!m_cpuUsageAvailable || m_cpuStats == null) {
            writer.writeln("<CPU usage not available>");
            return;            
        }
        
        List<StatEntry> usages = new LinkedList<ThreadCPUStats.StatEntry>();
        for (StatEntry se : m_cpuStats.getAllStats()) {
            // Entries of threads not in the previous snapshot are filtered here by their
            // percentage; how they compare to the threshold depends on StatEntry.
            if (se.getPercentInLastPeriod() >= CPU_USAGE_DISPLAY_THRESHOLD) {
                usages.add(se);   
            }
        }
        // Reverse natural order of StatEntry. Whichever way it compares entries, the first
        // maxThreads after sorting are the ones printed.
        Collections.sort(usages, Collections.reverseOrder());
        
        if (usages.isEmpty()) {
            writer.writeln("<no threads reporting significant CPU usage>");
            return;            
        }

        // Caps the output at maxThreads lines; for example, 25 qualifying threads with maxThreads
        // 10 prints the first 10.
        int max = (usages.size() > maxThreads) ? maxThreads : usages.size();
        for (int i = 0; i < max; i++) {
            StatEntry st = usages.get(i);
            ThreadInfo ti = m_mgmtThreads.get(st.getThreadId());
            StringBuilder sb = new StringBuilder();
            sb.append('\"').append(ti.getThreadName()).append('\"');
            sb.append(" tid=0x").append(Long.toHexString(ti.getThreadId()));
            // Times come from getThreadCpuTime, which reports nanoseconds, so dividing by
            // 1,000,000 gives whole milliseconds; 2,750,000 becomes 2.
            sb.append(" cpu=").append(st.getUsageInLastPeriod() / 1000000);
            sb.append("(").append(s_cpuPercentFormat.format(st.getPercentInLastPeriod())).append("%)");
            writer.writeln(sb.toString());
        }
    }
    
    public boolean isCpuUsageAvailable() {
        return m_cpuUsageAvailable;
    }
    
    public boolean isCpuUsageEnabled() {
        return s_savedCpuStats != null;
    }
        
    public static boolean isLockInfoSupported() {
        return s_lockInfoSupported;
    }
    
    private ThreadInfo[] getThreadsFromMgmt() {
        ThreadInfo[] mgmtThreads = null;
        
        // The reflective call asks for both locked monitors and locked synchronizers. If it
        // throws, the error is printed and the plain query below is used.
        if (dumpAllThreads_METHOD != null) {
            // this a 1.6JDK.  use the new dumpAllthreads method ...
            try {
                mgmtThreads = (ThreadInfo[]) dumpAllThreads_METHOD.invoke(s_threadMXBean, 
                                                                          Boolean.TRUE,
                                                                          Boolean.TRUE);
            }
            catch (Exception e) {
                System.err.println("Failed to get lock info' for thread dump:");
                e.printStackTrace();
            }
        }        
        if (mgmtThreads == null) {
            // ... if we got here then we're (probably) running under a 1.5 JDK.  just use
            // the getThreadInfo method which does not return lock info
            
            // this call may return null entries if threads have terminated since getting
            // all the thread ids.
            long[] allThreadIds = s_threadMXBean.getAllThreadIds();
            // Integer.MAX_VALUE asks for the full stack of each thread, but this path carries no
            // locked-monitor or synchronizer data.
            mgmtThreads = s_threadMXBean.getThreadInfo(allThreadIds, Integer.MAX_VALUE);
        }
        return mgmtThreads;
    }
    
    private Thread[] getThreadsFromRuntime() {
        // currently running threads from runtime
        Thread[] threads;
        // totalThreadsFromMgmt should always be non-zero
        int totalThreadsFromMgmt = s_threadMXBean.getThreadCount();
        // The array starts at 1.5 times the bean's thread count. For example, 20 threads give 30
        // slots; if enumerate fills all 30, it retries with 45.
        int expectedCount = totalThreadsFromMgmt;
        int numThreadsFromRuntime;
        
        do {
            // Java thread dump needs to get all threads -- both the ones from
            // Java runtime as the ones from JMX.
            expectedCount = (int)(expectedCount * 1.5);
            threads = new Thread[expectedCount];
            
            // enumerate leaves unused slots null, which the constructor skips. A return value
            // equal to the length means the list may have been cut short, so the loop tries again.
            numThreadsFromRuntime = s_rootThreadGroup.enumerate(threads, true);
            
            // retry with a larger array until enumerate fills it without
            // running out of room.
        } while (numThreadsFromRuntime >= expectedCount);
        return threads;
    }
    
    private long[] getDeadlockedThreads() {
        // The reflective query also finds cycles through ownable synchronizers; the fallback below
        // only finds cycles through object monitors.
        if (findDeadlockedThreads_METHOD != null) {
            try {
                // invoke using reflection in case we're running with a 1.5 JDK.
                return (long[]) findDeadlockedThreads_METHOD.invoke(s_threadMXBean);
            }
            catch (Exception e) {
                System.err.println("Failed to get deadlocks with synchronizers:");
                e.printStackTrace();
            }
        }
        
        // not running 1.6 or something went wrong...just return the monitor information.
        return s_threadMXBean.findMonitorDeadlockedThreads();
    }

    private void printThreadInfo(IStateWriter writer, ThreadInfo ti) throws IllegalArgumentException, 
                                                                            IllegalAccessException,
                                                                            InvocationTargetException, IOException {
        printThreadTitle(writer, ti);

        StackTraceElement[] stacktrace = ti.getStackTrace();
        String blockedByLockId = null;
        String blockedByDetail = null;
        // The empty array lets the monitor loop below run without a null check when lock info is
        // unsupported.
        LockDetail[] lockedMonitors = EMPTY_LOCK_ARRAY;
        
        // With lock support, the blocking lock and the held monitors come through reflection as
        // LockDetail objects; otherwise only the lock name string is used.
        if (s_lockInfoSupported) {
            LockDetail lockInfo = getBlockedByLock(ti);
            blockedByDetail = (lockInfo == null) ? null : lockInfo.toString();
            lockedMonitors = getLockedMonitors(ti);
        }
        else {
            blockedByDetail = ti.getLockName();
        }

        for (int i = 0; i < stacktrace.length; i++) {
            StackTraceElement ste = stacktrace[i];
            writer.writeln(INDENT + "at " + ste.toString());
            
            if (blockedByDetail != null) {
                // The wait or blocked line goes only under the top frame, where the thread is
                // actually stopped.
                if (i == 0) {
                    if (ti.getThreadState() == Thread.State.BLOCKED) {
                        writer.write(INDENT + "  - waiting to lock " + blockedByDetail);
                    }
                    else {
                        writer.write(INDENT + "  - waiting on " + blockedByDetail);
                    }
                    // The owner part is printed only when the bean names an owner; otherwise the
                    // line is just ended.
                    if (ti.getLockOwnerName() != null) {
                        // getLockOwnerName() will be null if current thread has be notify()'d but
                        // not actually running.
                        writer.writeln(" [owned by \"" + ti.getLockOwnerName() + "\" tid=0x" + 
                                Long.toHexString(ti.getLockOwnerId()) + "]");
                    }
                    else {
                        writer.writeln();
                    }
                }
            }
            
            for (LockDetail mi : lockedMonitors) {
                // Each held monitor is printed under the frame at its locked stack depth, so locks
                // appear beside the call that took them.
                if (mi.getLockedStackDepth() == i) {
                    writer.writeln(INDENT + "  - locked " + mi);
                }
            }
        }
        
        // get any synchronizers that aren't associated with a stackframe.  usually should be 0.
        // write them after the stacktrace elements so that we are consistent with JDK1.6 when trying to 
        // compare information.
        if (s_lockInfoSupported) {
            // Synchronizers have no stack depth, so they are listed after all frames.
            LockDetail[] lockedSynchronizers = getLockedSynchronizers(ti);
            if (lockedSynchronizers.length > 0) {
                writer.writeln(INDENT + "Locked synchronizers (" + lockedSynchronizers.length + ")");
                for (LockDetail synchronizer : lockedSynchronizers) {
                    writer.writeln(INDENT + "  - " + synchronizer);
                }
            }
        }
    }
    
    private void printThreadTitle(IStateWriter writer, ThreadInfo ti) throws IOException {
        // The runtime thread gives daemon and priority; it can be missing when the thread started
        // or ended between the two collections.
        Thread ti_r = (Thread)m_runtimeThreads.get(ti.getThreadId());
        
        StringBuilder sb = new StringBuilder();
        sb.append('\"').append(ti.getThreadName()).append('\"');
        if (ti_r != null) {
            sb.append((ti_r.isDaemon()) ? " daemon" : "");
            sb.append(" prio=").append(ti_r.getPriority());
        }
        else {
            // shouldn't happen unless there are timing issues
            sb.append(" <daemon/prio unavailable>");
        }
        sb.append(" tid=0x").append(Long.toHexString(ti.getThreadId()));        
        
        // The cpu field appears only when this snapshot has usage data; a thread without a
        // computed period shows n/a.
        if (m_cpuUsageAvailable) {
            StatEntry st = m_cpuStats.getStat(ti.getThreadId());
            // A negative usage is taken as no value and printed as n/a.
            if (st != null && st.getUsageInLastPeriod() >= 0) {
                sb.append(" cpu=").append(st.getUsageInLastPeriod() / 1000000);
                sb.append("(").append(s_cpuPercentFormat.format(st.getPercentInLastPeriod())).append("%)");
            }
            else {
                sb.append(" cpu=n/a");
            }
        }
        
        sb.append(" state=").append(ti.getThreadState());
        
        if (ti.isSuspended()) {
            sb.append(" (suspended)");
        }
        if (ti.isInNative()) {
            sb.append(" (running in native)");
        }

        writer.writeln(sb.toString());
    }
        
    private LockDetail getBlockedByLock(ThreadInfo ti) throws IllegalArgumentException, 
                                                          IllegalAccessException, 
                                                          InvocationTargetException {
        // getLockInfo gives null when the thread is not waiting on anything, so no blocked-by line
        // is printed.
        Object lockInfo = getLockInfo_METHOD.invoke(ti);
        if (lockInfo == null) {
            return null;
        }
        return new LockDetail(lockInfo);
    }    

    private LockDetail[] getLockedMonitors(ThreadInfo ti) throws IllegalArgumentException, 
                                                             IllegalAccessException, 
                                                             InvocationTargetException {
        // Each returned element is wrapped in a LockDetail, which the caller matches to a frame by
        // its stack depth.
        Object[] monitors = (Object[]) getLockedMonitors_METHOD.invoke(ti);
        LockDetail[] lockInfo = new LockDetail[monitors.length];
        for (int i = 0; i < monitors.length; i++) {
            lockInfo[i] = new LockDetail(monitors[i]);
        }
        return lockInfo;
    }    

    private LockDetail[] getLockedSynchronizers(ThreadInfo ti) throws IllegalArgumentException, 
                                                                      IllegalAccessException, 
                                                                      InvocationTargetException {
        Object[] synchronizers = (Object[]) getLockedSynchronizers_METHOD.invoke(ti);
        LockDetail[] lockInfo = new LockDetail[synchronizers.length];
        for (int i = 0; i < synchronizers.length; i++) {
            lockInfo[i] = new LockDetail(synchronizers[i]);
        }
        return lockInfo;
    }    

    
}
