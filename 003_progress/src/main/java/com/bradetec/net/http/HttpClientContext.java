package com.bradetec.net.http;

import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.BaseClientContext;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EOldVirtualClockException;
import progress.message.broker.IMinEnqueuePriorityListener;
import progress.message.broker.PublishLimiter;
import progress.message.broker.UnsubscribeEvt;
import progress.message.msg.IMgram;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * This class extends progress.message.broker.BaseClientContext and 
 * implements the HTTP specific ClientContext layer.
 * HTTP connections are always considered started.
 */
public final class HttpClientContext extends BaseClientContext
{
	/**
	 * This pool is static, so one map of Long tracking ID to lock is shared by all contexts. Adds
	 * and removes happen under the pool's monitor; single lookups rely on Hashtable's own locking.
	 */
	private static Hashtable            m_lockPool = new Hashtable();
	private static QueueMessageRestorer s_queueMsgRestorer;
	
	private int   m_minTopicPriority		  = 0;
	/**
	 * This is the maximum of the per-context priorities in s_contextPriorities, keyed by context
	 * ID.
	 */
	private static int	  s_globalMinTopicPriority	  = 0;
	private static Hashtable s_contextPriorities        = new Hashtable();
	private boolean m_interBrokerHttpTopicReplyEnabled    = false;
	
	private long m_clientId;
	private boolean m_isHTTPDirectOutbound = false;
	
    //=======================================================================
    //HttpClientContext
    //=======================================================================
	public HttpClientContext(long clientID, ClientSecurityContext csc, AgentConnection conn)
	{
		super (clientID, csc, conn);
		
		//If not set create a queue message restorer
		if (s_queueMsgRestorer == null)
		{
			synchronized (QueueMessageRestorer.class)
			{
				if (s_queueMsgRestorer == null)
				{
					s_queueMsgRestorer = new QueueMessageRestorer();
				}
			}
		}
		m_clientId = clientID;
	}
	
	/**
	 * Returns the lock for the given id, creating it if needed, and registers
	 * the caller as waiting on it.
	 * @param  id
	 * @return HttpLock
	 */
	public HttpLock setAckLock(long id)
	{
		HttpLock lock = null;
		Long obj = new Long(id);
		
		synchronized (m_lockPool)
		{
			// The same ID always yields the same lock. Incrementing the waiting count under the
			// pool monitor stops releaseAckLock from removing the lock between lookup and
			// increment.
			lock = (HttpLock)m_lockPool.get(obj);
			
			if (lock == null)
			{
				lock = new HttpLock(id);				
				m_lockPool.put(obj, lock);
			}
			
			//Increment the number of threads waiting on the lock.
			lock.addWaiting();
		}
		return lock;
	}

	/**
	 * Removes the lock from the pool once no thread is waiting on it.
	 * @param lock
	 */
	public void releaseAckLock(HttpLock lock)
	{
		synchronized (m_lockPool)
		{
			//If there are no threads waiting on the lock then remove the lock.
			if (lock.getNumWaiting() == 0)
			{
				m_lockPool.remove(new Long(lock.getId()));
			}
		}
	}
	
	public HttpRequestContext waitForAck(HttpLock lock, long timeout) throws InterruptedException 
	{		
		printWaitingForAckLock(lock);
		
		// The timed wait schedules no LockExpirer; only the untimed variant does.
		IMgram responseMgram = lock.waitForAck(timeout);
		
		HttpRequestContext reqContext = new HttpRequestContext(lock);
		reqContext.setMgram(responseMgram);
		return reqContext;
	}
	public HttpRequestContext waitForAck(HttpLock lock)  throws InterruptedException
	{
		printWaitingForAckLock(lock);
		
		//set up a task that expires the lock after the content reply timeout.
		LockExpirer exp = new LockExpirer(this, lock, lock.getId());
		// The expirer removes the lock, wakes this thread with a 503 if it is still unacked, and
		// removes the temporary destination.
		AgentRegistrar.getAgentRegistrar().getWatchDogThread().addAbsoluteTimer(exp, exp.getExpirationTime());
		
		IMgram responseMgram = lock.waitForAck();
				
		HttpRequestContext reqContext = new HttpRequestContext(lock);
		reqContext.setMgram(responseMgram);
		return reqContext;
	}
	
	private static void printWaitingForAckLock(HttpLock lock)
	{
	}
	
	/*
	 * Wakes the thread waiting on the lock for the given id and passes it the error.
	 * Nothing is done if the lock is no longer in the pool.
	 */
	private void ackLock(long id, int errorType, String message)
	{   
		//Get lock from pool
		Long obj = new Long(id);		
		HttpLock lock = (HttpLock)m_lockPool.get(obj);
		if (lock != null)
		{
			lock.ack(errorType, message);
		}
	}
	
	//This method is called by send when a message for a waiting lock is received.
	private void ackMgramReceipt(IMgram m, long id)
	{   	
   		//Get lock from pool
		Long obj = new Long(id);		
		HttpLock lock = (HttpLock)m_lockPool.get(obj);
		if (lock != null)
		{
			lock.ackMgramReceipt(m);
		}
	}

	//=======================================================================
    //extractContentReplyTracking
    //=======================================================================
	public Long extractContentReplyTracking(String dest)
	{
		Long id = null;
		// The text after the prefix that starts at "HttpProtocolHandlerResponse" must be a decimal
		// long; otherwise new Long throws NumberFormatException.
		String idStr = dest.substring(dest.indexOf("HttpProtocolHandlerResponse") + HttpProtocolHandler.CONTENT_REPLY_TEMP_DESTINATION_PREFIX_LENGTH);
		id = new Long(idStr);
		
		return id;
	}

	//=======================================================================
    //extractPollingReceiveTracking
    //=======================================================================
	public Long extractPollingReceiveTracking(String destParam)
	{
		String dest=destParam;
		Long id = null;
		String secondKey = "";		
		
		dest = getDest(dest);
		
		//See if the dest is a tid like we expect
		id = new Long(SessionConfig.stringToClientId(dest, secondKey));
				
		return id;
	}
	
    //=======================================================================
    //missingContentReplyLock
    //=======================================================================
	private void missingContentReplyLock(IMgram m)
	{
		try
		{
			// A content reply with no waiting lock goes to the DMQ with reason 5. An interrupt is
			// re-asserted on the thread.
			AgentRegistrar.getAgentRegistrar().getQueueProc().processUndelivered(m, 5, false);
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}		
		
	}

    //=======================================================================
    //missingPollingReceiveLock
    //=======================================================================
	private void missingPollingReceiveLock(IMgram m, String destParam)
	{
		String dest=destParam;
		dest = getDest(dest);
		
		// A polling receive with no waiter is put back on the queue named by the destination.
		s_queueMsgRestorer.restore(m, dest);
	}

    //=======================================================================
    //getDest
    //=======================================================================
	private String getDest(String destParam)
	{
		String dest = destParam;
		//Strip the $Q. prefix
		if (dest.startsWith("$Q."))
		{
			dest = dest.substring("$Q.".length());
		}		
		return dest;
	}
	
	//=======================================================================
    //sendThrough
    //=======================================================================
	@Override
	public void sendThrough (IMgram m)
	{
		// The defaults mean success (200, empty message). Only the types that break (3, 20 and
		// unrecognized types) reach ackLock. Types that return never wake a waiting thread.
		int errorType = HttpURLConnection.HTTP_OK;  
		String msg = "";
	
		switch (m.getType()) {
		
			case -1:
				errorType = HttpURLConnection.HTTP_INTERNAL_ERROR;
				return;

			case 0:
				return;
	
			case 3:
			{
				//The ack's error code is passed to the thread waiting on the tracking number.
				int err = m.getAckHandle().getErr();
				
				// The error codes map as follows: -6 or -26 gives 401; -15 gives 505; -18 gives
				// 503; -16 gives 413; anything else gives 500 with an empty message.
				if (err != 0)
				{
					if ((err == -6) ||
					   (err == -26)) 
					{
						errorType = HttpURLConnection.HTTP_UNAUTHORIZED;
						msg = "User not permitted to access this resource.";
						
					} 
					else if (err == -15) 
					{
						errorType = 505;
						msg = "Destination queue not found.";
					} 
					else if(err == -18)
					{
						errorType = HttpURLConnection.HTTP_UNAVAILABLE;
						msg = "Service temporary unavailable.";
					}
					else if (err == -16)
					{
						errorType = HttpURLConnection.HTTP_ENTITY_TOO_LARGE;
						msg = "Message size larger than configured limit (max queue size).";
					}
					else
					{
						//General error
						HttpConstants.DEBUG("Received ack with unanticipated error, code=" + err, 1); 
						errorType = HttpURLConnection.HTTP_INTERNAL_ERROR;
					}
				}
				break;
			}
	
			case 6:
			{   			        
				errorType = HttpURLConnection.HTTP_UNAVAILABLE;
				
		        int lPriority = m.getFlowControlHandle().getMinPriority();
		        msg = "Destination is flow controlled.  Must send with priority >= " + lPriority;
				
				// The flow-control minimum is recorded for this context and the global priority is
				// recomputed; no waiter is woken.
				setMinTopicPriority(lPriority);
				return;
			}
			
			case 18:
			{
				errorType = 507;
				msg = "Destination is blocked.";
				return;
			}
			
			case 19:
			{
				try
				{
					// Only replies, not sends, go to the flow controller.
					if (!m.isSend())
					{
						m_flowController.onResumeReply(m);						
					}
				}
				catch(EMgramFormatError e)
				{
					HttpConstants.DEBUG(e, 1);
				}				
				return;
			}
			
			case 20:
			{
				errorType = 507;
				msg = "Destination is blocked.";
				break;
			}
			
			case 37:
			{		
				IPTPFlowControlHandle h = m.getPTPFlowControlHandle();
				switch (h.getSubType())
				{
					case 2:
					{
						try
						{
							// Subtype 2 is rewritten to 3 before the flow controller sees the
							// mgram. Every other subtype is dropped.
							h.setSubType((byte) 3);
							m_flowController.onResumeReply(m);
						}
						catch(EMgramFormatError e)
						{
							HttpConstants.DEBUG(e, 1);
						}				
					
						return;
					}						
					
					default:
						return;
				}
			}				
		
			default:
				HttpConstants.DEBUG("Received unrecognized mgram of type " + m.getType(), 1); 
				break;
		}
	
		//Posts with a tracking ID wait for the result; ack any waiting threads
		long tracking = m.getAckHandle().getTrackingNumber();
		// Tracking 0 means no thread waits, because tracking IDs start at 1.
		if (tracking != 0)
		{
			ackLock(tracking, errorType, msg);
		}
	}
	
	//=======================================================================
    //send
    //=======================================================================
	@Override
	public int send(IMgram m, Label opts, PublishLimiter limiter)
	{
		//Validate message type.  Only accept pub/sub and ptp messages
		if (!m.isPubSub() && !m.isPTP()) 
		{
			throw new EAssertFailure("Invalid message type on send!");
		}
		
        boolean isPollingReceive = false; 
        //Get SubjectStr
        String dest = m.getSubject().getSubjectString();

        //See if the subject string contains the special temp destination for content replies
        // if it does not then it was a polling receive
        boolean isTempDest;
		// A destination containing "HttpProtocolHandlerResponse" is a content-reply temporary
		// destination. Any other destination is treated as a polling receive whose name is a
		// client ID.
		if ((isTempDest = (dest.indexOf("HttpProtocolHandlerResponse") != -1)) == false)
        {
        	isPollingReceive = true;
        }       	
        //Extract tracking ID from dest.
        Long id = null;
        if (!isPollingReceive)
        {    
            id = extractContentReplyTracking(dest);
	    }
	    //Looks like a polling receive
	    else
	    {
            id = extractPollingReceiveTracking(dest);	        
	    }
		
		//Get lock from pool, if no lock is there,
		// and we received a reply to our original http request, then the thread may have
		// expired.  Will send any undelivered mesages to DMQ.
		// But if we received a receive, the message is restored to its queue.
		HttpLock lock = (HttpLock)m_lockPool.get(id);
		// A missing lock means the waiter has finished or expired. Content replies go to the DMQ
		// and polling receives are restored to their queue.
		if (lock == null)
		{
			if (isTempDest)
			{
				missingContentReplyLock(m);					
			}
			else
			{
				missingPollingReceiveLock(m, dest);
			}
		}
		else
		{
			//Get the tracking num and command thread blocked at the moment to process ack
			long tracking = id.longValue();
			if (tracking != 0)
			{                          
				//Ack waiting threads and tell them to wake up
				ackMgramReceipt(m, tracking);	    
			}
		}
		
		// The result is always 0, whichever path was taken.
		return 0; 
	}

    //=======================================================================
    //batch
    //=======================================================================
	@Override
	public int batch(IMgram m, Label opts, PublishLimiter pubLimiter)
	{
		return send(m, opts, pubLimiter);
	}
	//=======================================================================
    //connect
    //=======================================================================
	public void connect(AgentConnection conn, boolean isInterbroker) {
		synchronized(m_syncObj)
		{
			setupPTPFlowController();
			// State 8 is set together with the PTP flow controller under m_syncObj; disconnect
			// resets it to 0.
			m_state = 8;
		}
	}


	//=======================================================================
    //disconnect
    //=======================================================================
	public void disconnect() {
		m_flowController.disconnect();
    	
		// Dropping this context's entry lets the global minimum fall once this client is gone.
		s_contextPriorities.remove(new Long(getId()));
		evaluateGlobalMinTopicPriority();
		
		//Below will remove all temporary queues belonging to this client.
		
		try
		{
			AgentRegistrar.getAgentRegistrar().getQueueProc().removeTemporaryQueues(getId());
		} catch (InterruptedException e)
		{
			//Ignore, we are exiting and we will take care of the rest in shutdown.
		}
		
		 if (isInterBrokerHttpTopicReplyEnabled())
		 {
			 //Remove the interbroker subscription for the temp topic.
			long senderID = getCSC().getClientId();
			// The subject uses this context's client ID, for example "TEMPORARYTOPIC.42.*" for
			// client 42. The sender is the security context's client ID.
			UnsubscribeEvt ue = new UnsubscribeEvt(null, senderID, new Subject("TEMPORARYTOPIC." + this.getClientId() + ".*"));
			try
			{
				AgentRegistrar.getAgentRegistrar().unsubscribe(ue);
			} catch (EClientNotRegistered e)
			{
				//ignore
			} catch (EOldVirtualClockException e)
			{
				//ignore
			} catch (InterruptedException e)
			{
				//ingore.  We are closing
			}
		}

		m_state = 0;
	}
	
	/**
	 * This is the local topic priority
	 */
	public int getMinTopicPriority()
	{
		return m_minTopicPriority;
	}

	/**
	 * This is the global topic priority
	 */
	public int getGlobalMinTopicPriority()
	{
		return s_globalMinTopicPriority;
	} 
	
	/**
	 * Keeps track of the min priority of all topic keyed by client
	 * @param priority
	 */
	private void setMinTopicPriority(int priority)
	{
		synchronized (m_syncObj)
		{
			m_minTopicPriority = priority;
			s_contextPriorities.put(new Long(getId()), new Integer(priority));
			evaluateGlobalMinTopicPriority();			
		}
	}
	
	private void evaluateGlobalMinTopicPriority()
	{
		// The global value is the largest per-context priority; for example, entries 0, 4 and 7
		// give 7.
		Enumeration priorities = s_contextPriorities.elements();		
		int minPrio = 0;
		
		while (priorities.hasMoreElements())
		{
			int prio = ((Integer) priorities.nextElement()).intValue();
			minPrio = Math.max(minPrio, prio);
		}
				
		s_globalMinTopicPriority = minPrio;
		
		//reset if we don't have any backlog.
		if (s_globalMinTopicPriority == 0)
		{
			// A zero result clears the map, which also drops any zero entries.
			s_contextPriorities.clear();
		}
	}
	
	//=======================================================================
    //pingIfIdle
    //=======================================================================
	public void pingIfIdle() throws InterruptedException
	{
		synchronized(m_syncObj)
		{
			
		}
	}

    //=======================================================================
    //isStarted
    //=======================================================================
	@Override
	public boolean isStarted()
	{
		//HTTP Connections always considered started
		return true;
	}    
	
	//=======================================================================
	//isHTTPDirect
	//=======================================================================
	/**
	 * Returns true as this client context is always an HTTPDirect connection
	 */
	@Override
	public boolean isHTTPDirect() 
	{
		return true;
	}
	
	/**
	 * Sets the flag to indicate the the client has connected to the 
	 * interbroker http agent that is servicing it's persisted http
	 * topic messages.
	 */
	public void setHTTPDirectOutbound()
	{
		m_isHTTPDirectOutbound = true;
	}
	
	public boolean isHTTPDirectOutbound()
	{
		return m_isHTTPDirectOutbound;
	}

    //=======================================================================
    //okToDispatchQueueMsgs
    //=======================================================================
	@Override
	public boolean okToDispatchQueueMsgs(final IMinEnqueuePriorityListener listener) {
		return true;
	}


 
    //=======================================================================
    //Static support classes
    //=======================================================================
	static QueueMessageRestorer getQueueMessageRestorer()
	{
		return s_queueMsgRestorer;
	}
	
    /**
     * Removes the lock from the pool after it expires, wakes a thread still
     * waiting on it and cleans up the lock's temporary destination.
     *
     */
    public class LockExpirer implements Runnable
    {
    	public HttpClientContext m_ctx;    	
    	public HttpLock m_lock;
    	public long m_tracking;
    	public long m_expirationTime;
    	
    	public LockExpirer(HttpClientContext ctx, HttpLock lock, long tracking)
    	{
    		m_ctx = ctx;
    		m_lock = lock;
    		m_tracking = tracking;
    		//Calculate expiration time now.
    		m_expirationTime = System.currentTimeMillis() + (lock.getContentReplyTimeout() * 1000);
    	}
    	
    	public long getExpirationTime()
    	{
    		return m_expirationTime;
    	}
    	
    	@Override
    	public void run()
    	{
    		Long obj = new Long(m_tracking);
    		
			// remove the lock from the pool of pending locks
    		HttpLock lock = (HttpLock)m_lockPool.remove(obj);
    		
    		//If the pool no longer has the lock, then the thread has exited normally.  Cleanup.
    		if (lock == null)
    		{
    			cleanupData();
    			return;
    		}

    		//If the lock was already acked then just clean up
    		if (m_lock.getAck() == true)
    		{
    			cleanupData();
    			return;
    		}

			//Ack the lock as unavailable.  This will wake up the waiting thread
			int errorType = HttpURLConnection.HTTP_UNAVAILABLE;
	        String message = "Request timed out while waiting for response";
        	m_lock.ack(errorType, message);
        	
        	//Remove lock objects that we own.
        	cleanupData();
    	}
    	
    	private void cleanupData()
    	{
    		//Cleanup temp dest
    		cleanup();    		
    		// cleanup reads m_lock, so it must run before the references are cleared.
    		m_lock = null;
    		m_ctx = null;    		
    	}
    	
    	//Removes the temporary queue or unsubscribes from the temporary topic of the lock.
    	private void cleanup()
    	{
        	//Cleanup temp dest
        	if (m_lock.isPTP())
        	{
	        	String qname = m_lock.getTempDest();
	        	if (qname != null)
	        	{
	        		try
					{
						// The queue owner is the enclosing context's security client ID, not the
						// one held in m_ctx.
						AgentRegistrar.getAgentRegistrar().getQueueProc().removeTemporaryQueue(HttpClientContext.this.getCSC().getClientId(), qname);
					} 
	        		catch (InterruptedException ex)
					{
	        			HttpConstants.DEBUG(ex, 1);
	        		}
	        	}
        	}
        	else
        	{
        		//Unsubscribe from the temp topic
        		String topicname = m_lock.getTempDest();
	        	if (topicname != null)
	        	{
					long senderID = HttpClientContext.this.getCSC().getClientId();
					UnsubscribeEvt ue = new UnsubscribeEvt(null, senderID, new Subject(topicname));
					try
					{
						AgentRegistrar.getAgentRegistrar().unsubscribe(ue);
					} catch (EClientNotRegistered e)
					{
						//ignore
					} catch (EOldVirtualClockException e)
					{
						//ignore
					} catch (InterruptedException e)
					{
	        			HttpConstants.DEBUG(e, 1);
					}
	        	}        		
        	}
    	}
    }	

	/**
	 * If true, disconnect also removes the interbroker subscription for the
	 * client's temporary topics.
	 * 
	 * Http Direct Persisted Connecions only
	 * @param b
	 */
	public void setInterBrokerHttpTopicReplyEnabled(boolean b)
	{
		m_interBrokerHttpTopicReplyEnabled = b;
	}
	
	/**
	 * Http Direct Persisted Connecions only
	 */
	public boolean isInterBrokerHttpTopicReplyEnabled()
	{
		return m_interBrokerHttpTopicReplyEnabled;
	}
	
	public long getClientId()
	{
		return m_clientId;
	}
}
