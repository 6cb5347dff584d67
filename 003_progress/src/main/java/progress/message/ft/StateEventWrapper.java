/*
 * Wraps an IStateEvent and forwards nearly every IStateEvent call to it, so the wrapper reports
 * the wrapped event's seqnos, priority, flush state, queue links and log output. The one exception
 * is delayLogLimiterRelease, which answers false without asking the wrapped event. Subclasses
 * change behaviour by overriding single methods: StateEventNullExec, for example, overrides exec,
 * canBeDelayed and the flush waiting while every other call still reaches the wrapped event.
 */
package progress.message.ft;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.broker.ELogEventTooLong;
import progress.message.zclient.IStateEvent;

/**
 * simple wrapper for IStateEvent.  These are primarily used to override
 * behaviour for a restricted class of IStateEvent.  Every call is delegated
 * to the wrapped event unless a subclass overrides it.
 */
public class StateEventWrapper implements IStateEvent
{

    /**
     * The delegate for every method but delayLogLimiterRelease; it is set only by the constructor
     * and is open to subclasses. Nothing checks it for null, so a null event fails with
     * NullPointerException on the first delegated call.
     */
    protected IStateEvent m_evt;

    public StateEventWrapper(IStateEvent evt)
    {
        m_evt = evt;
    }

    public long getSeqNo()
    {
        return m_evt.getSeqNo();
    }

    /**
     * returns the number of seqnos required for the wrapped event.
     */
    public int getNumSeqNos()
    {
        return m_evt.getNumSeqNos();
    }

    public void setHighPriority()
    {
        m_evt.setHighPriority();
    }

    public boolean isHighPriority()
    {
        return m_evt.isHighPriority();
    }

    public void setWaitingForFlush()
    {
        m_evt.setWaitingForFlush();
    }

    /**
     * Waits on the wrapped event's flush state; a subclass that keeps its own flush state must
     * override this together with setFlushUnflushable.
     */
    public void waitForFlush() throws InterruptedException
    {
        m_evt.waitForFlush();
    }

    public void setFlushUnflushable()
    {
        m_evt.setFlushUnflushable();
    }

    public boolean hasValidSeqNo()
    {
        return m_evt.hasValidSeqNo();
    }

    public void setSeqNo(long seqno)
    {
        m_evt.setSeqNo(seqno);
    }

    public long getActionTrackingNum()
    {
        return m_evt.getActionTrackingNum();
    }

    public void setActionTrackingNum(long num)
    {
        m_evt.setActionTrackingNum(num);
    }

    /**
     * Subclasses may pin this answer; StateEventNullExec always returns false here.
     */
    public boolean canBeDelayed()
    {
        return m_evt.canBeDelayed();
    }

    public boolean cancelLog()
    {
        return m_evt.cancelLog();
    }

    public boolean startLog()
    {
        return m_evt.startLog();
    }

    public boolean usesClientRegistry()
    {
        return m_evt.usesClientRegistry();
    }

    public boolean usesSubscriptionTable()
    {
        return m_evt.usesSubscriptionTable();
    }

    public long getClientID()
    {
        return m_evt.getClientID();
    }

    /**
     * refer to StateEvent for details
     */
    public boolean mustBeBuffered()
    {
        return m_evt.mustBeBuffered();
    }

    /**
     * refer to StateEvent for details
     */
    public void write2log(OutputStream os, long maxbytes)
            throws IOException, ELogEventTooLong
    {
        m_evt.write2log(os, maxbytes);
    }

    public void writeToStream(OutputStream os, boolean bTTETTLConvert)
            throws IOException
    {
        m_evt.writeToStream(os, bTTETTLConvert);
    }

    public int memsize()
    {
        return m_evt.memsize();
    }

    public int length()
    {
        return m_evt.length();
    }

    /**
     * Queue links are read and written on the wrapped event, so the wrapper keeps no list state of
     * its own and sees the neighbours stored in that event.
     */
    public IStateEvent getNext()
    {
        return m_evt.getNext();
    }

    public void setNext(IStateEvent se)
    {
        m_evt.setNext(se);
    }

    public IStateEvent getPrev()
    {
        return m_evt.getPrev();
    }

    public void setPrev(IStateEvent evt)
    {
        m_evt.setPrev(evt);
    }

    public boolean isInQueue()
    {
        return m_evt.isInQueue();
    }

    public void setInQueue(boolean val)
    {
        m_evt.setInQueue(val);
    }

    /**
     * Runs the wrapped event's own exec; override this to stop the wrapped event from executing.
     */
    public void exec()
    {
        m_evt.exec();
    }

    /**
     * returns true if the wrapped event is a client action event.
     */
    public boolean isAction()
    {
        return m_evt.isAction();
    }

    public void setAction(boolean bAction)
    {
        m_evt.setAction(bAction);
    }

    public boolean utilizeActionProcessor()
    {
        return m_evt.utilizeActionProcessor();
    }

    public boolean isReplicateOnly()
    {
        return m_evt.isReplicateOnly();
    }

    public IStateEvent getReplOnlyEvt()
    {
        return m_evt.getReplOnlyEvt();
    }

    public void setReplOnlyEvt(IStateEvent e)
    {
        m_evt.setReplOnlyEvt(e);
    }

    public short type()
    {
        return m_evt.type();
    }

    public void saveMemory()
    {
        m_evt.saveMemory();
    }

    /**
     * The only call not forwarded: it returns false whatever the wrapped event would answer, for
     * this class and any subclass that doesn't override it.
     */
    public boolean delayLogLimiterRelease()
    {
        return false;
    }

}
