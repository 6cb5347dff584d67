package progress.message.jimpl;

import java.util.LinkedList;

/**
 * Messages of a session waiting to be acknowledged by the session's
 * SessionAcknowledgeProcessor thread, in order.
 */
public class SessionAcknowledgeQueue
{
    private final Session m_session;
    private final LinkedList m_messages = new LinkedList();

    public SessionAcknowledgeQueue(Session session) {
        m_session = session;
    }

    Session getSession() {
        return m_session;
    }

    public synchronized void enqueue(Message msg) {
        m_messages.addLast(msg);
        // Wakes the processor thread blocked in dequeue.
        notifyAll();
    }

    /**
     * Waits for the next message.
     *
     * @throws InterruptedException when the processor is stopped
     */
    public synchronized Message dequeue() throws InterruptedException {
        // Rechecked after every wakeup; an interrupt leaves wait() as InterruptedException, which
        // is how the processor stops.
        while (m_messages.isEmpty())
            wait();
        return (Message)m_messages.removeFirst();
    }

    public synchronized boolean isEmpty() {
        return m_messages.isEmpty();
    }
}
