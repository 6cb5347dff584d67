package progress.message.ft;

import progress.message.broker.AgentRegistrar;
import progress.message.zclient.IStateEvent;

/**
 * simple wrapper whose exec() does not execute the wrapped StateEvent; it
 * only releases the log limiter, saves memory and marks the event as flushed.
 */
public class StateEventNullExec extends StateEventWrapper
{

    /**
     * Written and read only while holding this object's monitor; waitForFlush() blocks while it is
     * 0.
     */
    byte m_flushState;    // 0 = pending flush, 1 = flushed, 2 = unflushable

    public StateEventNullExec(IStateEvent evt)
    {
        super(evt);
    }

    public void exec()
    {
        // Releasing the limiter comes before the state change so a thread woken by waitForFlush()
        // already sees the limiter freed.
        AgentRegistrar.getAgentRegistrar().getLogManager().releaseLimiter(this);
        this.saveMemory();
        synchronized (this)
        {
            m_flushState = 1;
            notifyAll();
        }
    }

    public boolean canBeDelayed()
    {
        return false;
    }

    // override to wait until exec() or setFlushUnflushable() has run
    public void waitForFlush() throws InterruptedException
    {
        synchronized (this)
        {
            // Loop rather than a single wait so spurious wakeups keep blocking until exec() or
            // setFlushUnflushable() changes the state.
            while (m_flushState == 0)
                wait();
            // An unflushable event is reported to the waiter as an InterruptedException rather
            // than a normal return.
            if (m_flushState == 2)
                throw new InterruptedException();
        }
    }

    public void setFlushUnflushable()
    {
        synchronized (this)
        {
            m_flushState = 2;
            notifyAll();
        }
    }

    public String toString()
    {
        return "StateEventNullExec for " + m_evt.toString();
    }

}
