package progress.message.broker;

import java.util.Collection;
import java.util.Vector;

/**
 * A rendezvous between workers posting replies and a client waiting in join, either for a fixed
 * reply count or for a named set of sources.
 */
public class BrokerJob {

    private int m_maxReplyCount;
    private int m_currentReplyCount;
    private boolean m_wasCancelled;
    private boolean m_wasCompleted = false;

    // sources still expected to reply; the job is done once it is empty
    private Vector m_sources = null;

    // this vector is used to remember the incoming messages for
    // subsequent join()
    private Vector m_replies = new Vector();

    public BrokerJob(int replyCount) {
        m_maxReplyCount = replyCount;
    }

    public BrokerJob(Vector sources) {
        if (sources == null)
            throw new NullPointerException("sources");
        m_sources = sources;
    }

    /*** client methods ***/

    public void enqueueReply(Object reply) {
        enqueueReply(reply, null);
    }

    public synchronized void enqueueReply(Object reply, Object source) {
        if (m_sources != null) {
            // Replies from unknown or already answered sources are dropped, so each source
            // contributes at most one reply.
            if (!m_sources.contains(source)) {
                return;
            }

            // dissolve outstanding reference to a source
            m_sources.remove(source);

            // remember the reply
            m_replies.add(reply);

            // wake up client
            notifyAll();
        } else {
            m_replies.add(reply);
            m_currentReplyCount++;
            notifyAll();
        }
    }

    public synchronized void cancel() {
        m_wasCancelled = true;
        notifyAll();
    }

    // stop waiting for a reply from the given source and mark the job
    // as cancelled
    public synchronized void cancel(Object source) {
        if (m_sources != null) {
            while (m_sources.contains(source)) {
                m_sources.remove(source);
            }
        }
        // Marks the job cancelled even when only one source was removed.
        m_wasCancelled = true;
        notifyAll();
    }

    // wait for all results to become available.
    public synchronized Collection join()
    throws InterruptedException {
        if (m_sources == null) {
            // The count mode ends on reaching the count, completion or cancel; e.g. a job made
            // with 3 waits for three replies.
            while ((m_currentReplyCount < m_maxReplyCount) && !m_wasCompleted && !m_wasCancelled) {
                wait();
            }
        } else {
            // Cancel does not end the source mode wait; it ends only when every source has replied
            // or been removed, or on setCompleted.
            while (!m_sources.isEmpty() && !m_wasCompleted) {
                wait();
            }
        }
        // A copy is returned so later replies do not change what the caller holds.
        return (Collection) m_replies.clone();
    }

    /*** worker methods ***/
    public synchronized boolean wasCancelled() {
        return m_wasCancelled;
    }

    // manually set job to be completed
    public synchronized void setCompleted() {
        m_wasCompleted = true;
        notifyAll();
    }
}
