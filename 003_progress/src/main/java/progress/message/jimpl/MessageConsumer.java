package progress.message.jimpl;

import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.MessageHandler;

public abstract class MessageConsumer implements progress.message.jclient.MessageConsumer,
                                                 java.lang.Cloneable
{
    private static final boolean DEBUG = false;
    // -- properties -------------------------------
    Connection    m_jconnection      = null;
    Session       m_jsession         = null;
	MessageListener       m_jlistener    = null;
    IMessageSelector      m_selector     = null;
    String                m_selectorString = null;
    ReceivedMessagesQueue m_rxQueue      = new ReceivedMessagesQueue();
    int                   m_ackMode      = Session.AUTO_ACKNOWLEDGE; //used by ack procedure
    boolean               m_started      = false;
    boolean               m_closing      = false; //true if in process of closing(possibly waiting for onMessage to exit)
    protected Object      m_closeSyncObject; // synchronize between close() and the listener thread
    progress.message.zclient.Connection m_zconnection = null;
    progress.message.zclient.MessageHandler m_zmessageHandler = null;
    boolean               m_isCC         = false;
    boolean               m_pendingClose;
	//Should we split multi-topic message delivery
	protected boolean m_splitMultiTopicDelivery = false;

    // -----------------------------------------------------------------
    // -- BEGIN: MessageConsumer methods
    // -----------------------------------------------------------------
    /**
    * Create a message consumer for the given session.
    */
    public MessageConsumer(Session sess)
    {
        m_jsession = sess;
        if (m_jsession != null)
        {
            m_closeSyncObject = sess.getCloseLock();
            m_ackMode = m_jsession.getAcknowledgeMode();
			m_splitMultiTopicDelivery = m_jsession.getSplitMultiTopicDelivery();
        }
    }

    /**
     * Get the message selector expression for this consumer
     */
    public String getMessageSelector() throws JMSException 
	{
		if (isClosing() || m_jsession.isClosing())
			throw (m_jsession.getJMSObjectClosedException());
		
			return m_selectorString;
    }

    /**
     *  Get the message listener for this consumer
     */
    public MessageListener getMessageListener() throws JMSException 
	{
		if (isClosing() || m_jsession.isClosing())
			throw (m_jsession.getJMSObjectClosedException());
	
		return m_jlistener;
    }
	    
	/**
     * (Re)set the message listener for this consumer
    */
    public void setMessageListener(MessageListener msl) throws JMSException 
	{
		if (isClosing() || m_jsession.isClosing())
			throw (m_jsession.getJMSObjectClosedException());
			
		m_jsession.checkDeliveryMode(Session.ASYNC);

		// The session count holds only queued messages of consumers that have a listener, so
		// queued messages are added or removed only when the listener moves between null and
		// non-null. Replacing one listener with another leaves the count unchanged.
		if (m_jlistener == null && msl != null)
			m_rxQueue.addToSessionMessageCount();
    	else if (m_jlistener != null && msl == null)
    		m_rxQueue.removeFromSessionMessageCount();

		m_jlistener = msl;
    }

	    /**
     * Receive a message.
     */
    
	public javax.jms.Message receive() throws JMSException 
	{

		//validate state before receiving
		checkIsClosingUpdateDeliveryModeAndAck();


		Message msg = null;

		synchronized(m_closeSyncObject)
		{
			// Wait until the consumer has been started or is closing
			while(!m_started && !isClosing() && !m_jsession.isClosing())
			{
				try
				{
					m_closeSyncObject.wait(); // wait for close or connection.start() to signal
				}
				catch(InterruptedException ie)
				{
					throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", ie);
				}
			} // end while()

			if (isClosing() || m_jsession.isClosing())
				return null;
		} //end sync

		// At this point connection is definitely started.. just wait for a message
		while (true)
		{

			msg = getReceivedMessagesQueue().nextMessage(); //wait for a message

			if (msg == null)
				break;

			// A message past the delivery limit has already been passed to processUndeliverable,
			// so the loop fetches another unless the consumer is closing.
			if ((msg = checkUndeliverable(msg)) == null)
			{
				synchronized(m_closeSyncObject)
				{
					if (isClosing() || m_jsession.isClosing() )
						return null;
				}
			} // end msg==null stuff
			else
			{
				//good message
				break;
			}
		}

		return receiveInternal(msg);

	}

	javax.jms.Message receiveInternal(Message msg) throws JMSException 
	{
		if (isClosing() || msg == null)
			return null; // if there was a 'close' pending while we were waiting
		
		//reset consumer reference
		msg.setConsumer(this);
		
		Message retval = (Message) msg.protectedClone();
		retval.setConsumer(this);

		if ( m_ackMode == Session.CLIENT_ACKNOWLEDGE    ||
		     m_ackMode == 1004 ||
		     m_jsession.getTransactedFlag()
		   )
		{
			// The returned copy drops its successors while the original goes on the unacknowledged
			// queue, so an acknowledge by the application on the copy cannot reach messages
			// received after it.
			retval.unprotectSuccessor(); // make this a truly clean copy without any successors (since user can do an ack at this point)
			m_jsession.getUnacknowledgedMessagesQueue().addMessage(msg); // add this msg to reconnect queue
		}

		// In an XA session with deferred ack the message is held back until the transaction
		// decides. Otherwise a transacted session acks at once, client ack modes leave it to the
		// application, and auto modes delay the ack until the next receive or delivery.
		if (m_jsession.isGetFromXASession() && m_jsession.isDeferredAckInXATxn())
		{
			// delay the ack of this message
			m_jsession.setDelayedAcknowledgeMessage(msg);
		}
		else if (m_jsession.getTransactedFlag()) //ack now
		{
			// transacted: acknowledge right away
			acknowledge(msg.getEnvelope());
		}
		else if ( m_ackMode == Session.CLIENT_ACKNOWLEDGE ||
			      m_ackMode == 1004 )
		{
			// acknowledged later by the application
			;
		}
		else
		{
			m_jsession.setDelayedAcknowledgeMessage(msg);
		}

		// Called after the ack decision so handlerDone sees the final ack mode and transaction
		// state.
		release(msg);

		return retval;
	}

	    /**
     * Receive a message with a timeout.
     */
    
	public javax.jms.Message receive(long timeout) throws JMSException 
	{

		//validate state before receiving
		checkIsClosingUpdateDeliveryModeAndAck();

		long epoc = 0L;

		// first wait for the connection to be started
		synchronized(m_closeSyncObject)
		{
			while(!m_started && !isClosing() && !m_jsession.isClosing())
			{
				if (epoc == 0L)
					epoc = System.currentTimeMillis();
				try
				{
					m_closeSyncObject.wait(timeout);
					// wait(timeout) can wake early on notifyAll, so elapsed time is checked
					// directly rather than trusting the wake-up. A timeout of 0 waits until
					// notified and is never cut short here.
					if (timeout > 0 && (System.currentTimeMillis() - epoc) > timeout)
						return null;
				}
				catch(InterruptedException ie)
				{
					throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", ie);
				}
			} // end while()

			if (isClosing() || m_jsession.isClosing())
				return null;
		} //end synchronized

		// time left before we actually wait for a message
		long leftoverTimeout;

		// epoc stays 0 when the consumer was already started, and a timeout of 0 means wait
		// forever, so neither case is shortened.
		if ((epoc > 0) && (timeout > 0))
		{
			// Time spent waiting for start counts against the caller's timeout. For example,
			// timeout 500 with 200 ms spent waiting for start leaves 300 ms for the queue.
			leftoverTimeout = timeout - (System.currentTimeMillis() - epoc);
			if (leftoverTimeout <= 0)
				return null;
			else
				timeout = leftoverTimeout;
		}

		// At this point connection is definitely started.. just wait for a message
		Message msg = null;
		epoc = System.currentTimeMillis();

		while (true)
		{
			msg = getReceivedMessagesQueue().nextMessage(timeout);

			if (msg == null)
				return null; //this thread has waited long enough for data

			if ((msg = checkUndeliverable(msg)) == null)
			{
				synchronized(m_closeSyncObject)
				{
					if (isClosing() || m_jsession.isClosing() )
						return null; // consumer is closing
				}

				// Only the time spent on this pass is subtracted. For example, a 1000 ms timeout
				// with a discarded message after 300 ms leaves 700 ms for the next wait. A timeout
				// of 0 waits on.
				if (timeout > 0)
				{
					timeout -=  (System.currentTimeMillis() - epoc);

					if (timeout <= 0)
						return null; // wait timed out.
				}

				//wait again.
				epoc = System.currentTimeMillis();
				continue;
			}
			else
				break; // we have a valid message to process
		}

		return receiveInternal(msg);
	}

	    /**
     * Receive a message if one is already waiting to be delivered.
     */
    public javax.jms.Message receiveNoWait() throws JMSException 
	{

		//validate state before receiving
		checkIsClosingUpdateDeliveryModeAndAck();

		// first check for the connection to be started
		Message msg = null;

		synchronized(m_closeSyncObject)
		{
			if(!m_started || isClosing() || m_jsession.isClosing())
				return null; //consumer not ready to deliver  ||  closing
		}

		// At this point connection is definitely started.. take a message if one is queued
		while (true)
		{
			msg = getReceivedMessagesQueue().nextMessageIfAny();

			if (msg == null)
				break;

			if ((msg = checkUndeliverable(msg)) == null)
			{
				synchronized(m_closeSyncObject)
				{

				if (m_started && !isClosing() && !m_jsession.isClosing())
					continue;
				else
					return null;

				}
			}
			else
				break; // we have a valid message to process
		}

		return receiveInternal(msg);
	}
	
	/**
	 * Re-validates the consumer and session state, switches the session to
	 * synchronous delivery and clears the delayed acknowledge message.
	 */
	private void checkIsClosingUpdateDeliveryModeAndAck() throws JMSException
	{
		if (isClosing() || m_jsession.isClosing())
			throw (m_jsession.getJMSObjectClosedException());
		m_jsession.checkDeliveryMode(Session.SYNC);
	    // A delayed acknowledge left from a previous receive is cleared before the next message is
	    // taken.
	    m_jsession.setDelayedAcknowledgeMessage(null);
	}

    /**
     * Close the message consumer.
     */
    public void close() throws JMSException 
	{
		m_jsession.beginWaitForSession();

		try 
		{
			closeImpl();
		} finally 
		{
			m_jsession.endWaitForSession();
		}

	}

	private void closeImpl() throws JMSException
	{
		// ensure that we aren't in execution of message listener
		// we notify locks here so either receive() or onMessage()
		// should break out.

		synchronized(m_closeSyncObject)
		{
			// A pending close still runs the full close below. A completed one only waits for
			// delivery to stop, so repeated close calls are harmless.
			if (isClosing() && !isClosePending())
			{
				//already closed; the caller blocks till all deliveries are stopped.
				m_jsession.waitForDeliveringMessage();
				return;
			}

			try
			{
				// Batched acks of a transacted session are flushed before closing so they are not
				// lost. A failure here does not stop the close.
				if (m_jsession.m_transacted && m_jsession.getAckListEnabled())
				sendBatch(false, true);
			}
			catch (JMSException e)
			{ /* exception from sendBatch is ignored */ }

			// The flag is set before waiting for delivery and notifying, so woken receive calls
			// see the close and return null.
			m_closing = true;

			m_jsession.waitForDeliveringMessage();

		    m_closeSyncObject.notifyAll();
			closeInternalConsumer();
	   	}

	}

    void closeInternal() throws JMSException
    {
    	// closeInternal sets the flag outside the lock and does not wait for a message being
    	// delivered, unlike closeImpl.
    	if (isClosing() && !isClosePending())
    		return;
    		        	
	    m_closing = true;
	
   	    synchronized(m_closeSyncObject)
	    {		
  	    	m_closeSyncObject.notifyAll();
    	}

	    closeInternalConsumer();
    }
    

	abstract void closeInternalConsumer() throws JMSException;

	public Session getSession()
	{
		return m_jsession;
	}

	public Connection getConnection()
	{
		return m_jconnection;
	}

	abstract void acknowledge(Envelope msg) throws JMSException ;
    
	abstract void batchAck(Envelope msg) throws JMSException ;

	void sendBatch(boolean dupsok) throws JMSException 
	{
		sendBatch(dupsok, false);
	}

	 void sendBatch(boolean dupsok, boolean txnSync) throws JMSException 
	{
		progress.message.zclient.Session ses = null;

		if (m_jsession.getTransactedFlag())
			ses = m_jsession.getAckSession();
		else
			ses = m_zmessageHandler.getSession();

		try
		{
			ses.sendBatchedAcks(dupsok, txnSync);
		}
		catch(ESecurityPolicyViolation exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}
		catch(ENetworkFailure exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}
		catch (ETransactionFailure exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}
		catch (EGeneralException exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}

	}

	abstract void processUndeliverable(Envelope msgEnvelope, int errorcode) throws JMSException;

    /**
    	Acknowledge through the session's ack session on behalf of the given client id
     */
    public synchronized void acknowledge(Envelope msg, long clientID) throws JMSException 
	{
		try
		{
			// Only dups-ok acknowledges lazily; other modes are ignored.
			switch(m_ackMode)
			{
				case Session.CLIENT_ACKNOWLEDGE:
				case Session.AUTO_ACKNOWLEDGE:
				case 1004:
					m_jsession.getAckSession().acknowledge(msg, false, clientID);
					break;
				case Session.DUPS_OK_ACKNOWLEDGE:
					m_jsession.getAckSession().acknowledge(msg, true, clientID);
					break;
				default:
					break;
			}
		}
		catch(ESecurityPolicyViolation exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}
		catch(ENetworkFailure exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}
		catch (ETransactionFailure exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}
		catch (EGeneralException exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}
	}
	
	/**
	 * Queues a received message; a multi-topic message is split into one
	 * message per topic when split delivery is enabled.
	 *
	 * @param  env          
	 */
	protected void enqueueReceivedMessage(Envelope env, Message msg)
       	throws JMSException
	{
		// Each part is a clone with one subject and is queued as a separate message. The original
		// envelope is then released once, because the split parts are queued in its place.
		if( m_splitMultiTopicDelivery && env.getSubject().isMultiSubject() )
		{
			Iterator i = env.getSubject().getMultiSubjects(); 
			// The part count is recorded before the parts are created.
			env.setSplitDelivery(env.getSubject().getMultiSubjectCount());
			int c = 0;
			while(i.hasNext())
			{
				c++;
				ISubject s = (ISubject) i.next();
				Envelope splitEnv = (Envelope)env.protectedClone();
				splitEnv.setSubject(s, splitEnv.getMgram().getSubjectFormat());
				splitEnv.setSplitDeliveryPart();
				Message splitMsg = extract(splitEnv);
				getReceivedMessagesQueue().receiveMessage(splitMsg);				
			}	
			env.handlerDone(m_zmessageHandler.isGuaranteed());
		}
		else
		{
			//queue the messages
			getReceivedMessagesQueue().receiveMessage(msg);
		}
	}

    /**
    	Single msg ack
    */

	public void acknowledge(Envelope msg, progress.message.zclient.Session ses) throws JMSException 
	{
		try
		{
			switch(m_ackMode)
			{
				case Session.CLIENT_ACKNOWLEDGE:
				case Session.AUTO_ACKNOWLEDGE:
				case 1004:
					ses.acknowledge(msg);
					break;
				case Session.DUPS_OK_ACKNOWLEDGE:
					ses.acknowledge(msg, true);
					break;
				default:
					break;
			}
		}
		catch(ESecurityPolicyViolation exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}
		catch(ENetworkFailure exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}
		catch (ETransactionFailure exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}
		catch (EGeneralException exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}
	}

	/* Signal that Msg has been dealt with */
	public void release(Envelope msg)
	{

		boolean clientacklkg = false;

		// Client ack, transacted or replicated non-persistent messages are released with the flag
		// set, which keeps them available to acknowledge later.
		clientacklkg = (m_ackMode == Session.CLIENT_ACKNOWLEDGE || m_ackMode ==
		1004);

		boolean trans = m_jsession.getTransactedFlag();

		boolean replflag  = msg.isNonPersistentReplicated();
		msg.handlerDone(m_zmessageHandler.isGuaranteed(), clientacklkg || trans || replflag);
	}

	public void release(Message msg)
	{
		release(msg.getEnvelope());
	}

	public boolean isClosing()
	{
		return m_closing;
	}
	
	boolean isClosePending()
	{
		return m_pendingClose;
	}

	void start() throws JMSException 
	{

		try
		{
			if (m_zconnection != null)
			  m_zconnection.startDelivery();
		}
		catch(EUnusableConnection exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}
		catch(ENetworkFailure exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}
		catch (ESecurityPolicyViolation exx)
		{
			throw JMSExceptionUtil.createJMSSecurityException(exx);
		}
		catch (EGeneralException exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}


		// m_started is set under the lock only after broker delivery has started, so waiting
		// receivers never wake before messages can flow. A failure leaves the consumer unstarted.
		synchronized (m_closeSyncObject)
		{
			m_started = true;
 			m_closeSyncObject.notifyAll(); // to notify any threads waiting on receive or onmessage
		}
	}

    void stop() throws JMSException 
	{
    	
    	try
	    {
		    if (m_zconnection != null)
			      m_zconnection.stopDelivery();
	    }
	    catch(EUnusableConnection exx)
	    {
			throw JMSExceptionUtil.createJMSException(exx);
		}
		catch(ENetworkFailure exx)
		{
			throw JMSExceptionUtil.createJMSException(exx);
		}
		catch (ESecurityPolicyViolation exx)
		{
			throw JMSExceptionUtil.createJMSSecurityException(exx);
	 	}
	 	catch (EGeneralException exx)
	 	{
			throw JMSExceptionUtil.createJMSException(exx);
		}
				
		// This is written without the lock; receivers already past the start wait are not stopped
		// by it.
		m_started = false;
    }

     // -----------------------------------------------------------------
    // -- END: MessageConsumer methods
    // -----------------------------------------------------------------

    // ----------------------------------------------------------------------
    // inner class ReceivedMessagesQueue
    // ----------------------------------------------------------------------

    public ReceivedMessagesQueue getReceivedMessagesQueue() 
	{
        return m_rxQueue;
	}
    
    // Put previously dequeued message back on head of received message queue
    public void prependMsg(Message msg)
    {
    	getReceivedMessagesQueue().prepend(msg);
    }

    public class ReceivedMessagesQueue extends progress.message.util.Queue
    {
        /**
         * Paired with decrementReceivedMessageCount; both test the same listener field so the
         * session count stays balanced as long as the listener does not change between enqueue and
         * dequeue.
         */
        private synchronized void incrementReceivedMessageCount()
        {
            // incremented only if the message listener has been set.
        
    		if (m_jlistener != null)
                m_jsession.incrementReceivedMessageCount();
        }

        private synchronized void decrementReceivedMessageCount()
        {
    		// same as incrementReceivedMessageCount()
            if (m_jlistener != null)
                m_jsession.decrementReceivedMessageCount();
        }

		/**
		 * Adds every message already queued to the session count when a listener is first set.
		 */
		synchronized void addToSessionMessageCount()
		{
            for(int i = 0, length = size(); i < length; i++)
            	m_jsession.incrementReceivedMessageCount();
  		}

		synchronized void removeFromSessionMessageCount()
		{
            for(int i = 0, length = size(); i < length; i++)
            	m_jsession.decrementReceivedMessageCount();
  		}

       /**
        * In delivery mode 2 messages may be taken only when a listener is set, so a blocked
        * receive gets null rather than taking a listener's message.
        */
       private boolean okToDequeueMessage()
        {
            if (m_jsession.getDeliveryMode() == Session.ASYNC)
            {
                if (m_jlistener != null)
				   	  return true;
					else
						return false;
            }
            return true;
        }

        public synchronized void receiveMessage(Message msg)
        {
            enqueue(msg);

            incrementReceivedMessageCount();

            if (okToDequeueMessage())
            {
                notifyAll();  // wake up any waiting thread.
            }
        }

		synchronized void putMessageBack(Message msg)
        {
			prepend(msg);
        }
        
        public synchronized Message nextMessage() throws JMSException 
    	{
            while (isEmpty())
            {
                try
                {
                    wait();
                }
                catch(InterruptedException e)
                {
                    throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", e);
            	 }

            	 // Checked only after a wake-up, so a close notify releases a blocked receive even
            	 // while the queue is empty.
            	 if (MessageConsumer.this.isClosing() )  // cannot return message if consumer is closing
            	    	return null;

            }

            // A waiter can be woken while delivery mode forbids taking the message; it then
            // returns null and the message stays queued.
            if (okToDequeueMessage())
            {
                decrementReceivedMessageCount();
                return ((Message)dequeue());
            }

            return null;
            // Not OK to deliver messages to MessageListener
        }

        public synchronized Message nextMessage(long timeout) throws JMSException
        {
            if (isEmpty())
            {
                try
                {
                    wait(timeout);
                }
                catch(InterruptedException e)
                {
                    throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", e);
                }
            }

            if (isEmpty())
            	return null;

            if (okToDequeueMessage())
            {
                decrementReceivedMessageCount();
                return ((Message)dequeue());
            }

            return null;
            // Not OK to deliver messages to MessageListener
        }

        public synchronized Message nextMessageIfAny()
        {
            if (isEmpty())
            {
                return null;
            }

            if (okToDequeueMessage())
            {
                decrementReceivedMessageCount();
                return ((Message)dequeue());
            }

            return null;
            // Not OK to deliver messages to MessageListener
        }

        /**
         * Each dequeued message also lowers the session count, so draining keeps the count
         * balanced.
         */
        public synchronized Message[] removeAllMessages()
        {
           int idx = 0;

           // The array size is taken inside the same synchronized block as the drain, so it
           // matches the number of messages removed.
           Message[] msgs = new Message[size()];
  
           
           while (!isEmpty())
           {
        		decrementReceivedMessageCount();
                msgs[idx++] = ((Message)dequeue());
           }

           return msgs;
        }
    }

    Message extract(Envelope msg) throws JMSException 
	{
		Message jmsg = Message.createMessage(msg);
		// properties and body of a received message are read-only
		jmsg.setPropertiesReadOnly(true);
		jmsg.setBodyReadOnly(true);
			
		return jmsg;
	}

    /**
     * Bind a session to consumer.
     * @param sess 	Session to associate with consumer.
     * @exception JMSException if consumer is closing or session passed in is closing.
     */
    public void bindSession(Session sess)
    	throws JMSException
    {
		// The closed exception is taken from the connection because the new session may itself be
		// closing.
		if (isClosing() || sess.isClosing())
			throw (m_jconnection.getJMSObjectClosedException());
			
       	m_jsession = sess;
		m_ackMode = m_jsession.getAcknowledgeMode();
        // The close lock is switched to the new session's, so waiters on the old lock are not
        // woken by this session.
        m_closeSyncObject = sess.getCloseLock();
    }

    public IMessageSelector getSelector()
    {
    	return m_selector;
    }

    public MessageHandler getZmessageHandler()
	{
		return m_zmessageHandler;
	}

	public progress.message.zclient.Connection getZconnection()
    {
	    return m_zconnection;
    }

	/**
	* Returns a Clone of this MessageConsumer
	*/

	public java.lang.Object clone()
	{
		MessageConsumer msgc;
		try 
		{
			// This is a shallow copy; the clone shares its queue, session and lock with the
			// original.
			msgc = (MessageConsumer) super.clone();
		} catch (java.lang.CloneNotSupportedException e) {
			// this should never happen since we are Cloneable
			throw new InternalError(e.getMessage());
		}

		return msgc ;
	}

	public Message checkUndeliverable(Message msg) throws JMSException
	{
		int deliveryLimit = m_jconnection.getMaxDeliveryCount();

		if (deliveryLimit != 0)
		{
			// A limit of 0 disables the check. The message is rejected only when its redelivery
			// count is strictly greater than the limit.
			if (msg.getReenqueued() > deliveryLimit)
			{
				//treat as undeliverable. Use msg.
				msg.setConsumer(this);
				processUndeliverable(msg.getEnvelope(), -41);
				msg = null; // Need to re get.
			}
		}

		return msg;
	}
    // ----------------------------------------------------------------------
    // class END
    // ----------------------------------------------------------------------
}
