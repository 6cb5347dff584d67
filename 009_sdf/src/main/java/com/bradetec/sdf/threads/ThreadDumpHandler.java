/*
 * Writes a complete thread dump report to a state writer and includes a self-test that starts
 * deadlocked, waiting, spinning and short-lived threads. writeThreadDump builds a new ThreadDump
 * and then prints the thread list, the thread count, any deadlocks and, when CPU statistics were
 * collected, either the top CPU users or a hint to take another dump. Because ThreadDump keeps the
 * previous snapshot in static fields, CPU usage appears only from the second call onward, within
 * the timeout. main starts the test threads and takes two dumps five seconds apart so the second
 * can report the spinning thread.
 */
package com.bradetec.sdf.threads;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IStateWriter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadDumpHandler {
    
    /**
     * Synchronized on the class, so two calls through here never build snapshots at the same time
     * and overwrite each other's saved statistics.
     */
    public synchronized static void writeThreadDump(IStateWriter writer) throws IllegalArgumentException, 
                                                                                IllegalAccessException, 
                                                                                InvocationTargetException, IOException {
        ThreadDump td = new ThreadDump();
        
        writer.writeln("Java Thread Dump (thread details collected in " + td.getElapsedTime() + "ms)");
        td.showThreads(writer);
        // The count is the number of ThreadInfo records kept, which can be lower than the threads
        // enumerated from the runtime.
        writer.writeln("" + td.getThreadCount() + " threads");
        writer.writeln();
        // A null deadlock result also counts as zero and prints the no-deadlock line.
        if (td.getDeadlockedThreadCount() == 0) {
            writer.writeln("No deadlocks found");
        }
        else {
            writer.writeln("Found " + td.getDeadlockedThreadCount() + " deadlocked threads...");
            td.showDeadlockedThreads(writer);
        }
        
        // include CPU usage (if running on a JDK that supports/reports it)
        if (td.isCpuUsageEnabled()) {
            // show CPU usage information if available.  if not available, tell the user 
            // that they need to run another thread dump within the timeout period to collect it.
            if (td.isCpuUsageAvailable()) {
                // At most ten threads are listed in the CPU section.
                final int MAX_THREADS_TO_DISPLAY = 10;
                // note that some threads may have terminated since last thread dump
                long secsInLastPeriod = (td.getStartTime() - td.getPreviousThreadDumpTime()) / 1000;
                // Integer division truncates; for example, a start at 107,400 ms after a previous
                // dump at 100,000 ms reports 7 seconds.
                writer.writeln(IDiagnosticsConstants.NEWLINE + "Threads with highest CPU usage over last " + secsInLastPeriod + " seconds");
                td.showCpuUsage(writer, MAX_THREADS_TO_DISPLAY);
            }
            else {
                // This branch runs on the first dump, or after a gap longer than the timeout, when
                // this snapshot stored CPU stats but had no earlier ones to compare.
                writer.writeln(IDiagnosticsConstants.NEWLINE + "Take another thread dump within " + 
                               ThreadDump.SAVED_CPU_STATS_TIMEOUT_MINS + " minutes to see CPU usage information.");
            }
        }
    }
    
    public static boolean isLockInfoSupported() {
        return ThreadDump.isLockInfoSupported();
    }
        
    /**
     * Test entry point: builds nine daemon threads, dumps, waits five seconds and dumps again, so
     * CPU usage can only show in the second dump.
     */
    public static void main(String[] args) {
        System.out.println("Setting up threads for test.");
        System.out.println("\nThere are six deadlocked threads in total: 3 deadlock cycles");
        System.out.println("each involving 2 threads.  A 1.6 JVM should detect all three");
        System.out.println("cycles.  A 1.5 JVM will only detect 1 cycle (2 threads) since");
        System.out.println("two of the deadlocks involve synchronizers.");
        System.out.println("\nOne thread spins, consuming a large amount of CPU.  This should");
        System.out.println("be picked up and reported in the second thread dump if the JVM");
        System.out.println("has CPU monitoring enabled.");
        setupTestThreads();
        System.out.println();
        
        try {
            TestStdoutWriter w = new TestStdoutWriter();
            System.out.println("\nThread dump 1...");
            writeThreadDump(w);
            System.out.println("\nSleeping for 5 seconds...");
            try {
                Thread.sleep(5000);
            }
            catch (InterruptedException e) {}
            System.out.println("\nThread dump 2 (may include CPU usage info)...");
            writeThreadDump(w);
        }
        catch (Exception e) {
            System.err.println("Failed to generate thread dump");
            e.printStackTrace();
        }
    }
    
//    =========================================================================================================
// WARNING
// THE FOLLOWING IS ** TEST ** CODE (DEADLOCKED AND CPU-SPINNING THREADS) AND SHOULD NOT BE RUN ON A
// PRODUCTION SERVER.
//    =========================================================================================================
    
    // these are only used for running in the test thread dump
    static Object monitor1 = new String("monitor1");
    /**
     * Explicit new String objects give each test monitor its own identity, separate from other
     * string constants with the same text.
     */
    static Object monitor2 = new String("monitor2");
    static Object monitor3 = new String("monitor3");
    /**
     * Explicit locks make deadlocks that only the synchronizer-aware deadlock query can see.
     */
    static Lock lock1 = new ReentrantLock();
    static Lock lock2 = new ReentrantLock();
    static Lock lock3 = new ReentrantLock();

    /**
     * Each deadlock pair takes the same two locks in opposite order, so each thread holds one and
     * waits for the other.
     */
    public static void setupTestThreads() {
        // we'll create 9 test threads
        Thread[] threads = new Thread[9];

        //deadlock test thread
        class DeadlockThread extends Thread {
            // initialise with references to the locks required to create a deadlock
            Object lockA = null;
            Object lockB = null;
            
            /**
             * lockA is taken first and lockB second; either may be a Lock or a plain monitor
             * object.
             */
            public DeadlockThread(String name, Object l1, Object l2) {
                // passed in lock are participants in the deadlock cycle.  
                // lockA = l1, lockB = l2
                super(name);
                lockA = l1;
                lockB = l2;
            }
            
            private void doDeadlockA() {
                // A Lock is taken with lock(); any other object is used as a synchronized monitor.
                if (lockA instanceof Lock) {
                    ((Lock)lockA).lock();
                    System.out.println("Thread " + getName() + " got lock A (synchronizer).  Sleeping...");
                    try {
                        // The one-second sleep while holding lockA lets the partner take its first
                        // lock, so both then block and the cycle forms.
                        sleep(1000);
                    }
                    catch (InterruptedException e) {}
                    // This call never returns in a deadlocked pair, so the unlock after it is
                    // never reached.
                    doDeadlockB();
                    ((Lock)lockA).unlock();
                }
                else {
                    synchronized (lockA) {
                        System.out.println("Thread " + getName() + " got lock A (monitor).  Sleeping...");
                        try {
                            sleep(1000);
                        }
                        catch (InterruptedException e) {}
                        doDeadlockB();
                    }
                }
            }
            
            private void doDeadlockB() {
                if (lockB instanceof Lock) {
                    ((Lock)lockB).lock();
                    System.out.println("Thread " + getName() + " got lock B (synchronizer).  Done.");
                    ((Lock)lockB).unlock();
                }
                else {
                    // A monitor-only pair blocks here on entry and shows as BLOCKED in the dump.
                    synchronized (lockB) {
                        System.out.println("Thread " + getName() + " got lock B (monitor).  Done.");
                    }
                }
            }
            
            public void run() {
                doDeadlockA();
            }
        }
        
        //thread 1 and 2 will deadlock on monitors
        threads[0] = new DeadlockThread("Monitor Deadlock Thread 1", monitor1, monitor2);
        threads[1] = new DeadlockThread("Monitor Deadlock Thread 2", monitor2, monitor1);
        
        // thread 3 and 4 deadlock on synchronizers
        threads[2] = new DeadlockThread("Synchronizer Deadlock Thread 1", lock1, lock2);
        threads[3] = new DeadlockThread("Synchronizer Deadlock Thread 2", lock2, lock1);
        
        // thread 5 and 6 deadlock on monitor/synchonizer
        threads[4] = new DeadlockThread("Monitor-Synchronizer Deadlock Thread 1", monitor3, lock3);
        threads[5] = new DeadlockThread("Monitor-Synchronizer Deadlock Thread 2", lock3, monitor3);
        
        // Gives a thread that shows as WAITING on a monitor it released.
        class WaitThread extends Thread {
            Object waitObj = null;
            
            public WaitThread(String name, Object waitObj) {
                super(name);
                this.waitObj = waitObj;
            }
            
            private void doWait() {
                synchronized (waitObj) {
                    System.out.println("Thread " + getName() + " waiting...");
                    try {
                        // Nothing calls notify on this object, so the thread waits until the
                        // process exits or it is interrupted.
                        waitObj.wait();
                    }
                    catch (InterruptedException e){}
                }
            }

            public void run() {
                doWait();
            }
        }

        // A fresh Integer gives this thread a wait object that no other thread uses.
        threads[6] = new WaitThread("Waiting Thread", new Integer(0));
         
        class BusyThread extends Thread {            
            public BusyThread(String name) {
                super(name);
            }
            
            private void getBusy() {
                // do something that will consume CPU.   
                boolean b = true;
                int i = 0;
                // Spins forever to use CPU, so the second dump should list it among the top CPU
                // users.
                while (b) {
                    i = (i > 100) ? 0 : i + 1;
                }
            }

            public void run() {
                getBusy();
            }
        }
        
        threads[7] = new BusyThread("Busy Thread");

        // Sleeps for a fixed number of seconds and then ends, so a thread can end between or
        // during dumps.
        class ShortLifeThread extends Thread {
            private int m_lifetime;
            
            public ShortLifeThread(String name, int lifetime) {
                super(name);
                m_lifetime = lifetime;
            }
            
            private void sleepAndTerminate() {
                System.out.println("Thread " + getName() + " sleeping for " +
                                   m_lifetime + " seconds...");
                try {
                    sleep(m_lifetime * 1000);
                }
                catch (InterruptedException e) {}
                System.out.println("Thread " + getName() + " done.");
            }

            public void run() {
                sleepAndTerminate();
            }
        }

        // Eight seconds after start; with the two-second start-up wait and the five-second pause,
        // it ends close to the time of the second dump.
        threads[8] = new ShortLifeThread("Short-Lived Thread", 8);

        // start all the threads as daemons (so the app won't hang around)
        for (int i = 0; i < threads.length; i++) {
            // Daemon threads let the JVM exit when main returns, even though the deadlocked and
            // spinning threads never end.
            threads[i].setDaemon(true);
            threads[i].start();
        }
        
        try {
            // Two seconds leave time for each deadlock pair to pass its one-second sleep and block
            // before the first dump.
            Thread.sleep(2000); // give threads a chance to start running
        }
        catch (InterruptedException e) {}
        
    }
}
