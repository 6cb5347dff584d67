package com.bradetec.net.http;

import java.util.ArrayList;
import java.util.Iterator;

import progress.message.broker.Config;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

/**
 * This thread pool handles dispatching of messages to {@link HttpRemoteBroker} instances. The pool
 * can be re-configured at run-time, and supports use of both low-priority and high-priority destinations.
 * <p>
 * Obtain the current configuration of {@link HttpRemoteBroker} instances from {@link RemoteBrokerHelper}
 * which is passed into the thread pool's constructor, and {@link RemoteBrokerHelper#getHttpRemoteBrokers}.
 * <p>
 * Any re-configuration of {@link HttpRemoteBroker} instances then requires the client to call this thread 
 * pool's {@link #onHttpRemoteBrokerAdd} or {@link #onHttpRemoteBrokerRemove} methods as appropriate.
 */
public class HttpDirectDispatchThreadPool extends DebugObject {
    // provides the list of all HttpRemoteBroker objects
    RemoteBrokerHelper m_rbh = null;
    /**
     * Shared list from RemoteBrokerHelper; it is also the monitor guarding all pool counters and
     * the object dispatch threads wait on for work.
     */
    ArrayList m_httpRemoteBrokers = null;
    /**
     * Round-robin cursor, persisted across selections so each search resumes after the last
     * destination picked; wrapped to 0 when past the list end.
     */
    int m_hrbIndex = 0; // HTTPRemoteBroker index for dispatching message

    ArrayList m_dispatchThreads = null;
    private int m_dispatchThreadId; // increases monotonically
    private int m_configMaxPoolSize; // max pool size as configured
    private int m_currentPoolSize; // actual pool size
    private int m_configMinReservedPoolSize; // min reserve pool size as configured
    private int m_numNonReservedThreads = 0; // number of non-reserved thread currently in use
    private int m_numLowPriorityDestinations = 0; // number of low-priority destinations defined
    /**
     * True when there are more destinations than threads can serve at once, so threads must give
     * up a destination after a message instead of waiting on it.
     */
    private boolean m_selectNewDestinationForDispatch = true;
    private int m_numHRBAdded = 0;
    private int m_numHRBRemoved = 0;      // for DEBUG only

    
    /**
     * Recomputes whether threads must rotate: rotate if destinations outnumber max threads, or
     * low-priority destinations outnumber non-reserved threads (e.g. max 10, reserved 3, 8
     * low-priority gives true). Threads are told only on a change.
     */
    private void setSelectNewDestinationForDispatch() 
    {
    	synchronized(m_httpRemoteBrokers) {
    		boolean prevSelectNewDestinationForDispatch = m_selectNewDestinationForDispatch;
            if (m_httpRemoteBrokers.size() > m_configMaxPoolSize) {
                m_selectNewDestinationForDispatch = true;       
            } else {
                if (m_numLowPriorityDestinations > m_configMaxPoolSize - m_configMinReservedPoolSize) {
                    m_selectNewDestinationForDispatch = true;  
                } else {
                    m_selectNewDestinationForDispatch = false;
                }
            }
            // propagate the setting to HttpDispatchThreads if it has been changed 
            if (m_selectNewDestinationForDispatch != prevSelectNewDestinationForDispatch) {
            	for (Iterator it = m_dispatchThreads.iterator(); it.hasNext();) 
            	{
            		HttpDispatchThread dispatchThread = (HttpDispatchThread) it.next();
                    // The second argument asks a thread not to wait on an empty destination while
                    // the pool is over its configured size, so surplus threads can reach the exit
                    // check.
                    dispatchThread.setSelectNewDestination(m_selectNewDestinationForDispatch, 
                    		(m_configMaxPoolSize < m_currentPoolSize));
            	}
            }
    	}
    }
    
    public HttpDirectDispatchThreadPool(RemoteBrokerHelper rbh) {
        super("HttpDirectDispatchThreadPool");
        setCallback();
        m_rbh = rbh;
        m_httpRemoteBrokers = m_rbh.getHttpRemoteBrokers();
        // Counted under the list lock so a concurrent add or remove cannot skew the low-priority
        // total.
        synchronized (m_httpRemoteBrokers) {
            // Figure out number of low priority destinations
            m_numLowPriorityDestinations = 0;
            for (int ii=0; ii<m_httpRemoteBrokers.size(); ii++) {
                if (((HttpRemoteBroker)m_httpRemoteBrokers.get(ii)).isLowPriorityDestination()) {
                    m_numLowPriorityDestinations++;
                }
            }
        }
        m_configMaxPoolSize = Config.HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS;
        m_configMinReservedPoolSize = Config.HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS;
    }
    
    private void setCallback() {
        if (CALLBACK) {
            callback("HttpDirectDispatchThreadPool", 0 , new Long(5000L));
        }
    }

    public void start() {

        // Must run before any setter or callback that iterates m_dispatchThreads, which is null
        // until start.
        m_dispatchThreads = new ArrayList(m_configMaxPoolSize);
        
        // Start the configured number of dispatch threads
        for (int ii=0; ii<m_configMaxPoolSize; ii++) {
            createNewDispatchThread();
        }
        
        setSelectNewDestinationForDispatch();
    }

    public void stopThreads(){
        for (Iterator it = m_dispatchThreads.iterator(); it.hasNext();) {
            HttpDispatchThread dispatchThread = (HttpDispatchThread) it.next();
            if(dispatchThread != null && dispatchThread.isAlive()){
                dispatchThread.shutdown();
            }
        }
    }

    public void setConfigMaxPoolSize(int newSize) {
        synchronized (m_httpRemoteBrokers) {
            // Same size is a no-op so threads are not needlessly woken.
            if (m_configMaxPoolSize == newSize) {
                return;
            }
            if (m_configMaxPoolSize < newSize) {
                // add more threads if needed
                for(int ii=0; ii< newSize-m_configMaxPoolSize; ii++) {
                    createNewDispatchThread();
                }
            } else {
                // wake all dispatchThreads up to allow threads beyond newSize to exit.
                // this should only wake threads waiting for more work
                m_httpRemoteBrokers.notifyAll();
            }
        
            // Updated after creating threads so the added ones are counted against the new
            // maximum.
            m_configMaxPoolSize = newSize;
            setSelectNewDestinationForDispatch();
        }
    }

    public void setConfigMinReservedPoolSize(int newSize) {
        synchronized (m_httpRemoteBrokers) {
            // A positive increment means fewer non-reserved threads, so waiting threads are woken
            // to recheck their limits.
            int increment = (newSize - m_configMinReservedPoolSize);
            if (increment == 0) {
                return;
            }
            m_configMinReservedPoolSize = newSize;
            setSelectNewDestinationForDispatch();

            if (increment > 0) {
                // wake up all threads
                m_httpRemoteBrokers.notifyAll();
            } 
            
            // TODO: What if increment < 0, then is it possible to never find an HRB
            // to send a message to?
        }
    }

    /**
     * Called without the list lock here, so the counter update relies on the caller's
     * synchronization.
     */
    public void onHttpRemoteBrokerRemove(HttpRemoteBroker hrb) {
        if (hrb.isLowPriorityDestination()) {
            m_numLowPriorityDestinations--;
        }
        m_numHRBRemoved++;      // for DEBUG only
        if (DEBUG) {
            debug("onHttpRemoteBrokerRemove: hrb for " + hrb.getPendingQueueName()
                    + ", low-prio dest " +  hrb.isLowPriorityDestination()
                    + ", new # of low-prio destinations " + m_numLowPriorityDestinations
                    + ", m_numHRBRemoved = " + m_numHRBRemoved);
        }
        HttpDispatchThread t = (HttpDispatchThread)hrb.getDispatchThread();
        if (t != null) {
            
            if (DEBUG) {
                debug("onHttpRemoteBrokerRemove, wake up the thread: " + hrb.getPendingQueueName());
            }
            
            // stop the thread waiting on an empty destination so it can take more work
            t.setWakeUpIfWaitingOnEmpty(true);
        }
        setSelectNewDestinationForDispatch();
    }
    
    public void onHttpRemoteBrokerAdd(HttpRemoteBroker hrb) {
        if (hrb.isLowPriorityDestination()) {
            m_numLowPriorityDestinations++;
        }
        m_numHRBAdded++;      // for DEBUG only
        if (DEBUG) {
            debug("onHttpRemoteBrokerAdd: hrb for " + hrb.getPendingQueueName()
                    + ", low-prio dest " +  hrb.isLowPriorityDestination()
                    + ", new # of low-prio destinations " + m_numLowPriorityDestinations
                    + ", m_numHRBAdded = " + m_numHRBAdded);
        }
        setSelectNewDestinationForDispatch();                
    }
 
    private void createNewDispatchThread() {
        // Ids start at 1 and are never reused, even after threads exit.
        HttpDispatchThread newThread = new HttpDispatchThread(++m_dispatchThreadId);
       m_currentPoolSize++;
       m_dispatchThreads.add(newThread);
       newThread.start();
    }
    
    /**
     * Blocks under the list lock until a destination is neither dispatching nor empty and, if
     * low-priority, a non-reserved slot is free. Returns null on shutdown or when this thread is
     * surplus to the maximum.
     */
    private HttpRemoteBroker selectDestinationForDispatch(HttpDispatchThread dispatchThread) throws InterruptedException {
        HttpRemoteBroker result = null;
       synchronized(m_httpRemoteBrokers) {
            while (!Thread.currentThread().interrupted() && !dispatchThread.isShuttingDown() && m_currentPoolSize <= m_configMaxPoolSize) {
                // look for an HttpRemoteBroker to send a message off of
                int count = 0;
                int limit = m_httpRemoteBrokers.size();
                result = null;
                // Scans each destination at most once per pass; if none qualifies the thread waits
                // for notifyAll.
                while (count < limit) {
                    // round robin among destinations
                    if (m_hrbIndex >= limit) 
                        m_hrbIndex = 0;
                    result = (HttpRemoteBroker) m_httpRemoteBrokers.get(m_hrbIndex++);
                    if ((result.isDispatching()) || (result.isEmpty())) {
                        result = null;
                        count++;
                        continue;
                    }
                    
                    if (result.isLowPriorityDestination()) {
                        // low priority destination - make sure we have an available thread to use
                        if (m_numNonReservedThreads < (m_configMaxPoolSize - m_configMinReservedPoolSize)) {
                            // Slot claimed here is released in threadMain when the destination is
                            // handed back.
                            m_numNonReservedThreads++;
                        } else {
                            result = null;
                            count++;
                            continue;
                        }
                    }
                    break;
                }
                
                if (result == null) {
                    if (DEBUG) {
                        debug("Waiting for work ..");
                    }
                    m_httpRemoteBrokers.wait();
                } else {
                    // Lets the thread hold on to this destination while empty only when rotation
                    // is not required.
                    result.setDispatchThread(dispatchThread, !m_selectNewDestinationForDispatch);
                    break;
                }
            }
            
            // Checked again after the loop because wait may return after shutdown or a shrink.
            if (dispatchThread.isShuttingDown() || m_currentPoolSize > m_configMaxPoolSize) {
                return null;
            }
        }
       
       if (DEBUG && (result != null)) {
           debug("Selected " + result.getPendingQueueName() +  " for dispatching ");
       }
       
        return result;
    }
    
    /**
     * A low-priority request wakes threads only if a non-reserved slot is free, since otherwise no
     * waiter could take it.
     */
    void needDispatch(boolean lowPriorityDestination) {
        
        synchronized(m_httpRemoteBrokers) {
            if (!lowPriorityDestination ||
                m_numNonReservedThreads < (m_configMaxPoolSize - m_configMinReservedPoolSize)) {
                m_httpRemoteBrokers.notifyAll();
            }
        }
    }
    
    
    /**
     * What is a dispatch thread?
     * 
     * The dispatch thread selects a destination and then 
     * dispatches some messages off that destination and goes back to 
     * selecting another destination.
     */
    class HttpDispatchThread extends DebugThread implements TimedUrlConnection.ITimedUrlConnectionUserHandle {
        private int m_threadId;
        
        @Override
        public int getThreadId() {
            return m_threadId;
        }
        
        private HttpRemoteBroker m_hrb = null;
        private boolean m_selectNewDestination = true;
        private TimedUrlConnection.ResponseInfoThread m_responseThread = null;


        @Override
        public TimedUrlConnection.ResponseInfoThread getResponseThread() {
            return m_responseThread;
        }

        @Override
        public void setResponseThread(TimedUrlConnection.ResponseInfoThread responseThread) {
            m_responseThread = responseThread;
        }
        
        public HttpDispatchThread(int threadId) {
            super("HttpDispatchThread " + threadId);
            m_threadId = threadId;
            this.setDaemon(true);
        }
        
        /**
         * Locked on the thread so it does not race threadMain swapping m_hrb.
         */
        private void setSelectNewDestination(boolean selectNewDestination, boolean wakeUpIfWaitingOnEmpty)
        {
        	synchronized(this) {
        		if (m_hrb != null) {
        			//if we are asked to wake up, then regardless of the new selectNewDestination value,
        			//do not wait on empty
            		m_hrb.setWaitForNextMessageIfEmpty ((!wakeUpIfWaitingOnEmpty) && (!selectNewDestination));
            	}
        		
        		m_selectNewDestination = selectNewDestination;
        		if(DEBUG)
        		{
        			String hrbText = "";
        			if (m_hrb != null)
        			{
        				hrbText = ", HRB for " + m_hrb.getPendingQueueName() + " was notified";
        			} else {
        				hrbText = ", no HRB";
        			}
        			
        			debug("m_selectNewDestination set to " + m_selectNewDestination + hrbText);
        		}
        	}
        }
        
        private void setWakeUpIfWaitingOnEmpty(boolean wakeUpIfWaitingOnEmpty){

            if(DEBUG) {
                debug("setWakeUpIfWaitingOnEmpty = " + wakeUpIfWaitingOnEmpty);
            }
            synchronized(this) {
                if(m_hrb != null) {
                    m_hrb.setWaitForNextMessageIfEmpty (!wakeUpIfWaitingOnEmpty);
                }
            }
        }

        @Override
        public void threadMain() {
            if (DEBUG) debug("Starting");
            boolean countedOut = false;
            try {
                while (!Thread.currentThread().isInterrupted() && !isShuttingDown()) {
                    // Lock order is list first, then this thread; setSelectNewDestination keeps
                    // the same order through its caller, avoiding deadlock.
                    synchronized(m_httpRemoteBrokers) {
                        synchronized(this) {
                            if (m_hrb != null) {
                                // release the previously dispatched destination
                                m_hrb.setDispatchThread(null, false);
                                if (m_hrb.isLowPriorityDestination()) {
                                    m_numNonReservedThreads--;
                                }
                                m_hrb = null;
                            }
                        } // synchronized(this)

                        
                        HttpRemoteBroker newHRB = selectDestinationForDispatch(this);
                        //if newHRB==null, this should mean the method was interrupted 
                        //or the thread pool size changed and this thread should exit.
                        //Either way we should exit instead of retrying.
                        if (newHRB == null) {
                            if (DEBUG) debug("Exiting - too many dispatch threads");
                            // Counted out before the lock is let go, so the other threads woken
                            // with this one see the smaller pool and stay.
                            m_currentPoolSize--;
                            countedOut = true;
                            break;
                        }
                        
                        synchronized(this) {
                            m_hrb = newHRB; 
                        }
                    } // synchronized(m_httpRemoteBrokers)
                    
                   // Called outside the list lock so sending does not block other threads'
                   // selection.
                   dispatch(1);
                }
            } catch (InterruptedException ie) {
                if (DEBUG) debug ("Returning after interrupt");

            } finally 
            {
                synchronized(m_httpRemoteBrokers) {
                    // Every other exit path decrements here, so pool shrinking converges on the
                    // configured size.
                    if (!countedOut)
                        m_currentPoolSize--;
                }
                if (m_responseThread != null) {
                    m_responseThread.cancel();
                }
            }
        }
        
        private void dispatch(int numMessages) throws InterruptedException {
          
            IMgram mgram = null;
            int ii = 0;
            while (true) {
                synchronized(this) {
                    // When rotation is off the loop keeps dispatching past numMessages until the
                    // destination yields no message.
                    if (m_selectNewDestination && (ii >= numMessages) ) {
                        return; 
                    }
                }
                if (DEBUG) {
                    debug("About to dequeue a message for " + m_hrb.getPendingQueueName());
                }
                // Returns null when there is nothing to send, which ends this destination's turn.
                mgram = m_hrb.dequeueAndNotify(); 
                if (mgram == null) {
                    break;
                }
                m_hrb.getHandler().sendMgram(mgram, this);
                if (DEBUG) {
                    String trkNum = String.valueOf(mgram.getGuarenteedTrackingNum());
                    debug("Dispatched a message with tracking # " + trkNum +  " for " + m_hrb.getPendingQueueName());
                }
                ii++;
            }
            if (DEBUG) {
                debug("End of messages for " + m_hrb.getPendingQueueName());
            }
        }

    }      // ~ class HttpDispatchThread

}
