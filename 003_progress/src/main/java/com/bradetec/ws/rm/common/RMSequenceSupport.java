/*
 * Keeps a per-sequence work queue of RMEvents ordered by priority, plus a running total of their
 * memoryLength that drives flow control. enqueue adds an event and clears the ok-to-send flag once
 * the total reaches MAX_WORKQ_SIZE. dequeueAndNotify removes an event and, once the total falls
 * below that limit again, sets the flag and wakes the object last passed to isOkToSend. The
 * queue's monitor also guards the dispatch-thread field, so enqueue asks RMManager for a dispatch
 * only when the queue was empty and no thread is dispatching. Subclasses supply servicing,
 * faulting and direction.
 */
package com.bradetec.ws.rm.common;

import com.bradetec.ws.rm.protocol.Constants;

import org.apache.axis.AxisFault;
import org.apache.axis.soap.SOAPConstants;

import progress.message.util.PriorityQueue;

public abstract class RMSequenceSupport implements ISequence {

    /**
     * Limit on the summed memoryLength of queued events, not on the number of events.
     */
    private static int MAX_WORKQ_SIZE = 75000;

    private PriorityQueue m_workQ = null;

    private int m_workQSize = 0;

    private int m_workQCount = 0;

    private long m_lastActive = 0;

    /**
     * Volatile because isOkToSend reads it without holding the queue lock, while enqueue and
     * dequeueAndNotify write it under that lock.
     */
    private volatile boolean m_isOkToSend = true;

    private Object m_notifyTarget = null;

    private Thread m_dispatchThread;

    private IState m_state;

    private RMSequence m_rmseq;

    private Constants m_constants;

    private String m_wsaNS;

    private SOAPConstants m_soapconstants;

    private boolean m_markedForTermination = false;

    private boolean m_isLocallyHomed = false;

    @Override
    public IState getState() {
        return m_state;
    }
  
    @Override
    public final void changeState(IState state) {
        m_state = state;
    }
    
    public RMSequenceSupport() {
        m_workQ = new PriorityQueue(13);
    }

    public void setDispatchThread(Thread dispatchThread)
    {
        synchronized (m_workQ)
        {
            m_dispatchThread = dispatchThread;
        }
    }

    public boolean isDispatching()
    {
        synchronized (m_workQ)
        {
            return m_dispatchThread != null;
        }
    }

    public boolean isQuiet() {
        synchronized (m_workQ)
        {
            return m_workQ.isEmpty();
        }
    }
    /**
     * The caller should wait on the same notifyTarget object, because dequeueAndNotify calls
     * notifyAll on whichever object was stored here last.
     */
    public boolean isOkToSend(Object notifyTarget) {
            //Return a flag indicating whether the receiver has room for more flowed messages
              
              //flowing to a sequence as a side effect sets the notifyTarget
            m_notifyTarget = notifyTarget;
            
            return m_isOkToSend;
    }
    public void enqueue(RMEvent e, int pri)
    {
        boolean needDispatch = false;
        synchronized (m_workQ)
        {       
            // The check is made under the lock, but the dispatch request runs after the lock is
            // released. Only the event that makes an empty, idle queue non-empty triggers a
            // request.
            if (m_workQ.isEmpty() && m_dispatchThread == null) {
                needDispatch = true;
            }
            m_workQ.enqueue(e, pri);
            m_workQSize+=e.memoryLength();
            m_workQCount ++;
            m_lastActive = System.currentTimeMillis();
            if (m_workQSize >= MAX_WORKQ_SIZE)
            {
                // Example: with 74,000 already queued, adding an event of length 2,000 brings the
                // total to 76,000, which is at least 75,000, so senders are told to hold off.
                m_isOkToSend = false;
            }
        }
        // Wake up the RM layer to execute this queue.
        if (needDispatch) {
            RMManager.getRMManager().requestDispatch();
        }
    }

    public abstract void faultSequence(AxisFault fault);
    
    public abstract boolean isOutbound();

    public RMEvent dequeueAndNotify() throws InterruptedException{
        RMEvent evt = null;

        synchronized (m_workQ)
        {

            evt = (RMEvent)m_workQ.dequeue();
            if (evt == null)
            {
                return null;
            }

            m_workQSize-=evt.memoryLength();
            m_workQCount --;

            // While the total is still at or above the limit, the event is returned without
            // reopening flow or waking anyone.
            if (m_workQSize >= MAX_WORKQ_SIZE)
            {
                return evt;
            }
            if (!m_isOkToSend)
            {
                m_isOkToSend = true;
                if (m_notifyTarget != null)
                {
                    synchronized (m_notifyTarget)
                    {
                        m_notifyTarget.notifyAll();
                    }
                }
            }
            return evt;

        }

    }

    public RMSequence getSequenceState() {
        return m_rmseq;
    }
    
    public void setSequenceState(RMSequence rms) {
        m_rmseq = rms;
    }
    public abstract void service();
    
    public void markForTermination(RMEvent cancellationEvent) {  
        synchronized (m_workQ) {
            m_markedForTermination = true;     
            
            //remove all elements
            //cancel so that no one hears
            m_workQ.cancel();
            // Draining and both counter resets happen in one locked block, so no enqueue can
            // interleave and leave the counters out of step with the queue.
            while (m_workQ.dequeue() != null) { }
            m_workQSize = 0;
            m_workQCount = 0;           
            }

        //enqueue cancellation event to quickly plint to fault stage,
        // we have not altered notifies and other states to force onFault        
        if (cancellationEvent != null)
             enqueue(cancellationEvent, 12); 
    }
    
    public void setWSANS(String ns) {
    	m_wsaNS = ns;
    }
    
    public String getWSANS() {
    	return m_wsaNS;
    }
    
    public void setConstants(Constants c) {
    	m_constants = c;
    }

    public Constants getConstants() {
    	return m_constants;
    }
    
    public void setSOAPConstants(SOAPConstants c) {
        m_soapconstants = c;
    }
    
    public SOAPConstants getSOAPConstants() {
        return m_soapconstants;
    }


    public String getId() {
       // Requires setSequenceState to have been called first; toString relies on this too.
       return m_rmseq.getSequenceIdentifier().getIdentifier();
    }
    
    /**
     * Evaluates the interval for which the caller should wait before attempting a new backoff.
     * <p>
     * @param       interval                base interval (milliseconds)
     * @param       maxBackoffs                number of backoffs before interval stablizes
     * @param       backoffs                current number of backoffs
     * @return      long current interval (milliseconds)
     */
    public static long evaluateBinaryExponentialInterval(long interval, long maxBackoffs, long backoffs)
    {
        // A non-positive maxBackoffs disables the backoff, and the base interval is returned
        // unchanged.
        if (maxBackoffs <= 0)
            return interval;

        long exponential = backoffs;

        // theoretical limit value
        if (backoffs > maxBackoffs)
        {
            exponential = maxBackoffs;
        }

        // Example: for interval 100 and maxBackoffs 4, backoffs 2 gives 100*4 = 400. Backoffs 6 is
        // capped at 4, giving 100*16 = 1600.
        return interval * (long) Math.pow(2, exponential);
    }
    
    public boolean isMarkedForTermination() {
        return m_markedForTermination;
    }
    
    public boolean isLocallyHomed() {
        return m_isLocallyHomed;
    }

    
    public void setLocallyHomed(boolean isLocallyHomed) {
        m_isLocallyHomed = isLocallyHomed;
    }
    
    @Override
    public String toString () {
        return new String (getId() + ":" + getState() + " " + getSequenceState());
    }
}
