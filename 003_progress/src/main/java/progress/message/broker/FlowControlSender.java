/*
 * Runs a broker thread that sends flow control priorities to publishers and notifies
 * minimum-enqueue-priority listeners apart from the threads that request them. sendFlowControl and
 * notifyIMinEnqPrioListener queue work under this object's monitor and wake the thread with
 * notifyAll. threadMain takes at most one publisher and one listener per pass and makes the
 * outbound calls after leaving the monitor. The publisher list keeps the order, while the map
 * holds each pending publisher's latest priority, so the two are changed together.
 */
package progress.message.broker;

import java.util.ArrayList;
import java.util.HashMap;

import progress.message.util.Queue;
import progress.message.zclient.DebugThread;

/**
 * Broker thread which sends the flow control to publishers and notifies
 * the minimum enqueue priority listeners.
 */
final class FlowControlSender extends DebugThread {
    FlowControlSender() {
        super("FlowControlSender");
        m_publishers = new ArrayList<PublishLimiter>();
        m_publishersToPrios = new HashMap<PublishLimiter, Integer>();
        m_minEnqPrioListeners = new Queue();
        m_reg = AgentRegistrar.getAgentRegistrar();
    }

    /**
     * Append the publisher to the end of the list
     * that will send the Flow Control. Only one flow control
     * is queued per publisher; a later call replaces its priority.
     * @param publisher
     * @param minPriority
     */
    synchronized void sendFlowControl(PublishLimiter publisher, Integer minPriority) {

        if (!publisher.isPublisherAdminClient()) {
            // put returns the previous priority, so only a publisher not already pending is
            // appended; a repeat call keeps its place in line but replaces the priority, e.g.
            // calls with 5 then 7 before a send yield one flow control of 7.
            Object obj = m_publishersToPrios.put(publisher, minPriority);
            if (obj == null) {
                m_publishers.add(publisher);
            }

            if (DEBUG1) {
                count++;
                if (obj == null) add++;
                // Every 100000 calls the counts of new and replaced entries are logged, then
                // reset.
                if ((count % 100000) == 0) {
                    debug("sendFlowControlMgram: Count = " + count + "; add= " + add + "; replace= " + (count - add) 
                            + " numPubs= " + m_publishers.size());
                    count = 0;
                    add = 0;
                }
            }
     
            notifyAll();
        }
    }
    
    synchronized void notifyIMinEnqPrioListener(IMinEnqueuePriorityListener iMinEnqPrioListener) {
        m_minEnqPrioListeners.enqueue(iMinEnqPrioListener);
        notifyAll();
    }

    public void threadMain() {

        PublishLimiter pub = null;
        int prio = 0;
        IMinEnqueuePriorityListener iMinEnqPrioListener = null;
        
        try{
            while( !Broker.exiting && !isInterrupted() ) {
                synchronized(this) {
                    // nothing to send or notify, wait.
                    while(m_publishers.isEmpty() && !Broker.exiting  && m_minEnqPrioListeners.isEmpty()) {
                        wait();
                    }

                    if (!m_publishers.isEmpty()) {
                        pub = m_publishers.remove(0);
                        // Removing the map entry with the list entry lets a later sendFlowControl
                        // for this publisher queue it again.
                        prio = m_publishersToPrios.remove(pub).intValue();
                    }
                    if (!m_minEnqPrioListeners.isEmpty()) {
                        iMinEnqPrioListener = (IMinEnqueuePriorityListener) m_minEnqPrioListeners.dequeue();
                    }
                }

                // These calls run outside the monitor so a slow publisher or listener does not
                // block threads queuing new work; both variables are reset so a later pass holding
                // only one kind of work does not repeat the other.
                if (pub != null) {
                    pub.sendFlowControl((byte)prio);
                    pub = null;
                }
                if (iMinEnqPrioListener != null) {
                    iMinEnqPrioListener.notifyMinEnqueuePriorityChange();
                    iMinEnqPrioListener = null; 
                }
            }
        }
        catch(InterruptedException ie){
        }
        finally{
            if (DEBUG) debug("threadMain: thread exiting, broker exiting = " + Broker.exiting);
        }
    }

    private ArrayList<PublishLimiter> m_publishers;
    private HashMap<PublishLimiter, Integer> m_publishersToPrios;
    private Queue m_minEnqPrioListeners;

    AgentRegistrar m_reg = null;

    private int count;
    private int add;

    // flow control debug flag
    private boolean DEBUG1 = (debugFlags & 0x40) > 0;
}
