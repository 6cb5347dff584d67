package progress.message.zclient;

/**
 * Follows one message sent with a rejection listener: it is either
 * rejected (the listener is told once) or cancelled (it went out and will
 * not be reported), whichever happens first.
 */
public class RejectionTracker
{
    private final IRejectionListener m_listener;
    private final Envelope m_envelope;
    /**
     * Guarded by this. The first of cancel or processRejection sets it, and the other then does
     * nothing.
     */
    private boolean m_done = false;

    public RejectionTracker(IRejectionListener listener, Envelope envelope)
    {
        m_listener = listener;
        m_envelope = envelope;
    }

    /**
     * Stops following the message.
     *
     * @return true if it had not been rejected yet
     */
    public synchronized boolean cancel()
    {
        if (m_done)
            return false;
        m_done = true;
        return true;
    }

    /** Reports the rejection to the listener, unless it was cancelled or reported already. */
    public void processRejection(Exception error)
    {
        // The flag is claimed under the lock, but the listener is called outside it. This way a
        // listener that blocks or calls back into the tracker does not hold its monitor.
        synchronized (this)
        {
            if (m_done)
                return;
            m_done = true;
        }
        // With no listener the rejection is still recorded, so a later cancel returns false.
        if (m_listener != null)
            m_listener.onRejection(m_envelope, error);
    }

    public Envelope getEnvelope()
    {
        return m_envelope;
    }
}
