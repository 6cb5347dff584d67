package progress.message.jimpl;

import java.util.LinkedList;

import progress.message.jclient.JMSAsynchronousDeliveryException;
import progress.message.jclient.RejectionListener;

/**
 * Hands messages that the broker rejected after asynchronous sends to the
 * connection's RejectionListener, on a thread of its own so that the
 * connection's reader is never blocked by the application.
 */
public class RejectionProcessor
{
    private final Connection m_connection;
    /**
     * Volatile so the processing thread sees a listener set from another thread without taking the
     * lock.
     */
    private volatile RejectionListener m_listener;
    private final LinkedList m_pending = new LinkedList();
    private Thread m_thread;
    private boolean m_shutdown = false;
    /**
     * Counts rejections taken off m_pending whose listener call has not returned yet, so an empty
     * queue alone does not mean the work is done.
     */
    private int m_inProgress = 0;

    private static final class Rejection {
        final JMSAsynchronousDeliveryException m_exception;
        final Message m_message;

        Rejection(JMSAsynchronousDeliveryException e, Message m) {
            m_exception = e;
            m_message = m;
        }
    }

    public RejectionProcessor(Connection connection) {
        m_connection = connection;
    }

    public void setRejectionListener(RejectionListener listener) {
        m_listener = listener;
    }

    public boolean hasRejectionListener() {
        return m_listener != null;
    }

    /**
     * Called once the connection is connected; rejections that arrived
     * before are delivered from now on.
     */
    public synchronized void onConnected(Connection connection) {
        // At most one thread is started, and never after shutdown; rejections queued before this
        // call wait in m_pending.
        if (m_thread == null && !m_shutdown) {
            m_thread = new Thread("RejectionProcessor") {
                public void run() {
                    processRejections();
                }
            };
            // A daemon thread does not keep the JVM alive.
            m_thread.setDaemon(true);
            m_thread.start();
        }
    }

    /**
     * Queues a rejected message for the listener.
     *
     * @param e the rejection
     * @param msg the rejected message
     * @param wait true to return only once the listener has been called
     */
    public void handleRejection(JMSAsynchronousDeliveryException e, Message msg, boolean wait) {
        // Filled in before queueing so the listener always finds the message on the exception too.
        if (e.getRejectedMessage() == null)
            e.setRejectedMessage(msg);
        synchronized (this) {
            // After shutdown, new rejections are dropped silently.
            if (m_shutdown)
                return;
            m_pending.addLast(new Rejection(e, msg));
            notifyAll();
        }
        if (wait)
            waitForRejectionProcessing();
    }

    /**
     * Waits until every queued rejection has been given to the listener.
     */
    public synchronized void waitForRejectionProcessing() {
        // Also returns at once when no thread was started, since nothing would drain the queue,
        // and on shutdown.
        while ((!m_pending.isEmpty() || m_inProgress > 0) && !m_shutdown && m_thread != null) {
            try {
                wait();
            } catch (InterruptedException ie) {
                // The interrupt status is restored so the caller still sees it.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Stops the processor; rejections still queued are dropped.
     */
    public synchronized void shutdown() {
        m_shutdown = true;
        m_pending.clear();
        notifyAll();
    }

    private void processRejections() {
        while (true) {
            Rejection r;
            synchronized (this) {
                // A loop, not an if, so the queue is checked again after every wakeup.
                while (m_pending.isEmpty() && !m_shutdown) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
                if (m_shutdown)
                    return;
                r = (Rejection)m_pending.removeFirst();
                // Counted while still holding the lock, so a waiter never sees an empty queue with
                // nothing in progress before the listener has run.
                m_inProgress++;
            }
            try {
                // Read once so a concurrent setRejectionListener(null) cannot clear it between the
                // check and the call; with no listener the rejection is discarded.
                RejectionListener listener = m_listener;
                if (listener != null)
                    listener.onRejectedMessage(r.m_message, r.m_exception);
            } catch (RuntimeException re) {
                // the application's listener failed; the next rejection is still delivered
            } finally {
                synchronized (this) {
                    m_inProgress--;
                    // Wakes callers blocked in waitForRejectionProcessing.
                    notifyAll();
                }
            }
        }
    }
}
