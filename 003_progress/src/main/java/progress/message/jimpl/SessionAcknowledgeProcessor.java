package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * The thread that acknowledges the messages put on a session's
 * SessionAcknowledgeQueue; it ends when interrupted (at session close).
 */
public class SessionAcknowledgeProcessor extends Thread
{
    private final Session m_session;

    public SessionAcknowledgeProcessor(Session session) {
        super("SessionAcknowledgeProcessor");
        m_session = session;
    }

    public void run() {
        SessionAcknowledgeQueue queue = m_session.getAcknowledgeQueue();
        // Without a queue the thread ends at once.
        if (queue == null)
            return;
        while (!isInterrupted()) {
            Message msg;
            try {
                // An interrupt during the wait ends the thread; one between messages is caught by
                // the loop test.
                msg = queue.dequeue();
            } catch (InterruptedException e) {
                return;
            }
            try {
                m_session.acknowledge(msg);
            } catch (JMSException e) {
                // A failed acknowledge is reported to the connection and the loop goes on with the
                // next message.
                m_session.getJconnection().onException(e);
            }
        }
    }
}
