package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;
import progress.message.broker.ELogEventTooLong;

public interface IStateEvent
{
    int memsize();

    boolean hasValidSeqNo();

    int getNumSeqNos();

    void setSeqNo(long arg0);

    long getSeqNo();

    void setActionTrackingNum(long arg0);

    boolean utilizeActionProcessor();

    boolean isHighPriority();

    void setInQueue(boolean arg0);

    boolean canBeDelayed();

    boolean cancelLog();

    boolean startLog();

    IStateEvent getNext();

    boolean delayLogLimiterRelease();

    boolean isAction();

    long getActionTrackingNum();

    void exec();

    void setAction(boolean arg0);

    void setFlushUnflushable();

    void setWaitingForFlush();

    void waitForFlush() throws InterruptedException;

    void setHighPriority();

    /**
     * Events are linked into a chain through setPrev and setNext, and getPrev and getNext walk
     * that chain.
     */
    void setPrev(IStateEvent arg0);

    void setNext(IStateEvent arg0);

    IStateEvent getPrev();

    IStateEvent getReplOnlyEvt();

    short type();

    boolean usesClientRegistry();

    boolean usesSubscriptionTable();

    long getClientID();

    boolean mustBeBuffered();

    boolean isReplicateOnly();

    /**
     * Throws ELogEventTooLong for an event the log will not take.
     */
    void write2log(OutputStream arg0, long arg1) throws IOException, ELogEventTooLong;

    void writeToStream(OutputStream arg0, boolean arg1) throws IOException;

    int length();

    boolean isInQueue();

    void setReplOnlyEvt(IStateEvent arg0);

    void saveMemory();
}
