package progress.message.jimpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * The messages a session has delivered but not yet acknowledged, in delivery
 * order. A global (XA) transaction branch has a queue of its own.
 */
public class UnacknowledgedMessagesQueue
{
    private final LinkedList m_messages = new LinkedList();

    public UnacknowledgedMessagesQueue() {
    }

    /**
     * Adds a delivered message at the end.
     */
    public synchronized void addMessage(Message msg) {
        m_messages.addLast(msg);
    }

    /**
     * Adds a message at the end.
     */
    public synchronized void enqueue(Message msg) {
        m_messages.addLast(msg);
    }

    /**
     * Removes the given message if it is the last one.
     *
     * @return the message removed, or null if the last message is another one
     * @throws NoSuchElementException if the queue is empty
     */
    public synchronized Message dequeueFromEnd(Message msg) {
        // An empty queue throws NoSuchElementException from getLast. The check is by identity, so
        // only that very object is removed.
        Message last = (Message)m_messages.getLast();
        if (last != msg)
            return null;
        m_messages.removeLast();
        return last;
    }

    public synchronized boolean contains(Message msg) {
        // Uses equals, unlike dequeueFromEnd and the consumer check, which compare identity.
        return m_messages.contains(msg);
    }

    /**
     * @return true if a message of the consumer is in the queue
     */
    public synchronized boolean contains(MessageConsumer consumer) {
        Iterator i = m_messages.iterator();
        while (i.hasNext()) {
            // Consumers are compared by identity in a linear scan over the whole queue.
            if (((Message)i.next()).getConsumer() == consumer)
                return true;
        }
        return false;
    }

    /**
     * Removes one message.
     *
     * @return true if it was in the queue
     */
    public synchronized boolean removeSingleMessage(Message msg) {
        // Removes only the first equal occurrence.
        return m_messages.remove(msg);
    }

    /**
     * Empties the queue.
     */
    public synchronized void removeAllMessages() {
        m_messages.clear();
    }

    /**
     * Moves every message into <code>msgs</code>.
     *
     * @return true if there was at least one message
     */
    public synchronized boolean removeAllMessages(ArrayList msgs) {
        if (m_messages.isEmpty())
            return false;
        // Appended in delivery order after whatever msgs already holds.
        msgs.addAll(m_messages);
        m_messages.clear();
        return true;
    }

    /**
     * Moves every message into one of two lists: those received through a
     * connection consumer and the others. They are to be delivered again, so
     * each is marked redelivered.
     */
    public synchronized void removeAllMessages(LinkedList ccMsgs, LinkedList nonCCMsgs) {
        Iterator i = m_messages.iterator();
        while (i.hasNext()) {
            Message m = (Message)i.next();
            // Every message is marked before it is split, so both lists carry the redelivered
            // mark.
            m.getEnvelope().setSuccessor(true);
            if (m.getConnectionConsumer() != null)
                ccMsgs.addLast(m);
            else
                nonCCMsgs.addLast(m);
        }
        m_messages.clear();
    }

    public synchronized int size() {
        return m_messages.size();
    }
}
