package progress.message.ft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.broker.LogEvent;
import progress.message.broker.RecoveryMgr;

/**
 * A marker put on the standby's event queue: it is never logged, and its redo
 * only tells the threads waiting in waitForRedo that every event queued before it
 * has been redone.
 */
public class NotifyOnRedoEvt extends LogEvent
{
    /**
     * Set only by redo and never cleared, so a wait that starts after the redo returns at once.
     */
    private boolean m_redone = false;

    public NotifyOnRedoEvt()
    {
        super();
    }

    public short type()
    {
        return NON_LOGGABLE_EVT;
    }

    public synchronized void redo(RecoveryMgr recman)
    {
        m_redone = true;
        notifyAll();
    }

    /**
     * Waits until the event has been redone.
     */
    public synchronized void waitForRedo() throws InterruptedException
    {
        // A loop, not a single wait, so a spurious wakeup cannot return before redo has run.
        while (!m_redone)
            wait();
    }

    /**
     * The event is never logged and has no body, so nothing is written and every size method
     * returns 0.
     */
    protected void writeBodyToLog(OutputStream out, long maxsize) throws IOException
    {
    }

    protected int memSizeBody()
    {
        return 0;
    }

    protected int serializedSizeBody()
    {
        return 0;
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
    }

    protected int streamSizeBody()
    {
        return 0;
    }

    public String toString()
    {
        return "NotifyOnRedoEvt[redone=" + m_redone + "]";
    }
}
