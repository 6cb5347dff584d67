/*
 * Callers pass an mgram and a destination queue name to restore, which wraps them in a RestoreInfo
 * and appends it to a synchronized linked FIFO. A daemon thread, started when the restorer is
 * constructed, blocks on that FIFO, looks up each entry's agent queue by name and restores the
 * mgram into it as a one-entry indexed list. Entries whose queue lookup returns null are dropped.
 * shutdown interrupts the thread so its loop ends.
 */
package com.bradetec.net.http;

import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.IAgentQueue;
import progress.message.msg.IMgram;
import progress.message.util.IndexedList;

/**
 * Moves messages back to their destination queues on a background
 * daemon thread, for instance messages that were delivered but not
 * acknowledged.
 */
public final class QueueMessageRestorer {
    private RestorationThread m_restorationThread;
    private BlockingPool m_restorationQueue = new BlockingPool();

    public QueueMessageRestorer() {
        // Building the RestorationThread also starts it, so entries are processed from the moment
        // this constructor returns.
        m_restorationThread = new RestorationThread();
    }

    /**
     * It adds Information to the internal restoration queue
     * and then posts, to the queue that there is a message waiting.
     */
    public void restore(IMgram mgram, String dest) {
        RestoreInfo info = new RestoreInfo(mgram, dest);
        // Never blocks the caller; the background thread does the restoring later, in the order
        // the entries were added.
        m_restorationQueue.addPoolElement(info);
    }

    /**
     * This thread waits for posted messages in the restoration queue
     * and then restores them to their queues.
     */
    public class RestorationThread implements Runnable {
        private Thread myThread;

        /**
         * Field initializers run before the constructor body, so the queue processor is fetched
         * once, before the thread starts, and every restore uses it.
         */
        private AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar()
                .getQueueProc();

        public RestorationThread() {
            myThread = new Thread(this);
            // Daemon status keeps this endless loop from holding the JVM open on exit.
            myThread.setDaemon(true);
            myThread.start();
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    RestoreInfo info = (RestoreInfo) m_restorationQueue
                            .nextElement();
                    IMgram mgram = info.getMgram();
                    String dest = info.getDestination();
                    IAgentQueue q = aqp.getAgentQueue(dest);
                    // No agent queue under that name means the mgram is not restored and is
                    // dropped here.
                    if (q != null) {
                        IndexedList l = new IndexedList();

                        // The list is keyed by the mgram's tracking number.
                        l.appendNoDup(mgram.getGuarenteedTrackingNum(), mgram);
                        q.restore(l, true, true);
                    }
                } catch (InterruptedException ie) {
                    // An interrupt while blocked in nextElement ends the thread; shutdown relies
                    // on this.
                    return;
                }
            }
        }

        Thread getThread() {
            return myThread;
        }
    }

    /**
     * Inner class for housing Mgram and destination information.
     */
    public class RestoreInfo {
        private IMgram mgram;

        private String dest;

        public RestoreInfo(IMgram mgram, String dest) {
            this.mgram = mgram;
            this.dest = dest;
        }

        public IMgram getMgram() {
            return mgram;
        }

        public String getDestination() {
            return dest;
        }
    }

    /**
     * Simple lockable FIFO queue for storing restore info. 
     */
    public class BlockingPool {
        private int m_numElements = 0;

        private PoolElement m_head = null;

        private PoolElement m_tail = null;

        public class PoolElement {
            Object element = null;

            PoolElement next = null;

            public PoolElement(Object o) {
                element = o;
            }
        }

        public synchronized void addPoolElement(Object o) {
            PoolElement qElem = new PoolElement(o);
            // In an empty list the new node becomes both head and tail.
            if (m_head == null) {
                m_tail = qElem;
                m_head = qElem;
            } else {
                m_tail.next = qElem;
            }
            m_tail = qElem;

            m_numElements++;
            // Wakes any thread waiting in nextElement for an entry.
            notifyAll();
        }

        public synchronized Object nextElement() throws InterruptedException {
            // Re-checking in a loop means that after a wakeup nothing is taken unless the count is
            // still above zero.
            while (!hasMoreElements()) {
                wait();
            }
            return configMHead();
        }

        public synchronized Object nextElement(long timeout)
                throws InterruptedException {
            long starttime = System.currentTimeMillis();
            long endtime = starttime;
            long timediff = 0;
            // Elapsed time is measured from the first call, and null is returned once it reaches
            // the timeout in milliseconds.
            while (!hasMoreElements() && timediff < timeout) {
                wait(timeout);
                timediff = System.currentTimeMillis() - starttime;
            }
            if (timediff >= timeout) {
                return null;
            } else {
                return configMHead();
            }
        }

        /**
         * Callers must hold the lock and have seen a count above zero, since m_head is read
         * without a null check. Removing the last node clears both ends.
         */
        private Object configMHead() {
            Object o = m_head.element;
            if (m_head.next != null) {
                m_head = m_head.next;
            } else {
                m_tail = null;
                m_head = null;
            }
            m_numElements--;
            return o;
        }

        public boolean hasMoreElements() {
            return (m_numElements > 0);
        }

        public int length() {
            return m_numElements;
        }

        /**
         * Pending entries are discarded without being restored.
         */
        public void empty() {
            m_tail = null;
            m_head = null;
            m_numElements = 0;
        }
    }

    public void shutdown() {
        if (m_restorationThread != null) {
            Thread t = m_restorationThread.getThread();
            if (t != null) {
                // Only interrupts the thread; entries still queued are not processed.
                t.interrupt();
            }
        }
    }
}
