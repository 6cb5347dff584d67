package progress.message.jclient;

import java.io.Serializable;

import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateRuntimeException;
import javax.jms.JMSException;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;

import progress.message.jimpl.ConnectionMetaData;

/**
 * Subclasses supply the connection and session. Every JMSException is rethrown unchecked, because
 * JMSContext methods declare no checked exceptions.
 */
public abstract class AbstractJMSContext implements javax.jms.JMSContext {

	/** autostart on Consumer creations */
	private static final boolean DEFAULT_AUTO_START = true;
	/** session mode */
	protected int sessionMode;
	/** autostart accessor */
	private boolean autoStart = DEFAULT_AUTO_START;
	/** this Context is closed */
	protected boolean closed;
	/**
	 * contains the last message received (with client_acknowledge)<br>
	 * in order to be acknowledged when calling acknowledge
	 **/
	private javax.jms.Message lastMessagesWaitingAck;

	/**
	 * base constructor
	 * 
	 * @param sessionMode
	 *            session acknowledge mode
	 */
	public AbstractJMSContext(int sessionMode) {
		// The mode is stored as given and never compared with the session's actual acknowledge
		// mode. It also decides whether setLastMessage remembers anything.
		this.sessionMode = sessionMode;
	}

	/**
	 * give the current Connection object
	 * 
	 * @return Connection current connection object
	 */
	protected abstract javax.jms.Connection getConnection();

	/**
	 * give the current Session object
	 * 
	 * @return Session current session object, might be null !
	 */
	protected abstract javax.jms.Session getSession();

	/**
	 * throw a RuntimeException if session is null
	 */
	protected abstract void checkSession();

	/**
	 * @see javax.jms.JMSContext#createProducer() Same functionality will be
	 *      provided but with a delegation to javax countertype (session,
	 *      connection }
	 */
	@Override
	public JMSProducer createProducer() {
		// checkSession runs first, so a missing session raises its exception instead of a
		// NullPointerException on the next line.
		checkSession();
		try {
			// A null destination yields an unidentified producer, so each send must name its
			// destination.
			return new JMSProducer(this, getSession().createProducer(null));
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#getClientID()
	 */
	@Override
	public String getClientID() {
		try {
			// Connection-level calls skip checkSession, so they still work when the session is
			// null.
			return getConnection().getClientID();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#setClientID(String)
	 */
	@Override
	public void setClientID(String clientID) {
		try {
			getConnection().setClientID(clientID);
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#getMetaData()
	 */
	@Override
	public ConnectionMetaData getMetaData() {
		// A new object is returned on each call, without touching the connection or checking
		// whether the context is closed.
		return new ConnectionMetaData();
	}

	/**
	 * @see javax.jms.JMSContext#getExceptionListener()
	 */
	@Override
	public ExceptionListener getExceptionListener() {
		try {
			return getConnection().getExceptionListener();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#setExceptionListener(ExceptionListener)
	 */
	@Override
	public void setExceptionListener(ExceptionListener listener) {
		try {
			getConnection().setExceptionListener(listener);
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#start()
	 */
	@Override
	public void start() {
		try {
			// start and stop act on the whole connection, so they affect every session that shares
			// it.
			getConnection().start();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#stop()
	 */
	@Override
	public void stop() {
		try {
			getConnection().stop();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#setAutoStart(boolean)
	 */
	@Override
	public void setAutoStart(boolean autoStart) {
		// This only affects consumers and browsers created afterwards. It neither starts nor stops
		// the connection now.
		this.autoStart = autoStart;
	}

	/**
	 * @see javax.jms.JMSContext#getAutoStart()
	 */
	@Override
	public boolean getAutoStart() {
		return autoStart;
	}

	/**
	 * @see javax.jms.JMSContext#close()
	 * @see javax.jms.Session#close()
	 */
	@Override
	public void close() {
		// repeated closes are ignored
		if (closed)
			return;
		// The flag is set before anything is closed. If session.close throws, a later close
		// returns at once and the connection is never closed.
		closed = true;
		// try to close session and connection (if session is null, only
		// connection is closed)
		try {
			// The session is closed before its connection. With no session, only the connection is
			// closed.
			javax.jms.Session session = getSession();
			if (session != null)
				session.close();
			getConnection().close();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createBytesMessage()
	 * @see javax.jms.Session#createBytesMessage()
	 */
	@Override
	public javax.jms.BytesMessage createBytesMessage() {
		checkSession();
		try {
			return getSession().createBytesMessage();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createMapMessage()
	 * @see javax.jms.Session#createMapMessage()
	 */
	@Override
	public javax.jms.MapMessage createMapMessage() {
		checkSession();
		try {
			return getSession().createMapMessage();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createMessage()
	 * @see javax.jms.Session#createMessage()
	 */
	@Override
	public javax.jms.Message createMessage() {
		checkSession();
		try {
			return getSession().createMessage();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createObjectMessage()
	 * @see javax.jms.Session#createObjectMessage()
	 */
	@Override
	public javax.jms.ObjectMessage createObjectMessage() {
		checkSession();
		try {
			return getSession().createObjectMessage();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createObjectMessage(java.io.Serializable)
	 * @see javax.jms.Session#createObjectMessage(java.io.Serializable)
	 */
	@Override
	public javax.jms.ObjectMessage createObjectMessage(Serializable object) {
		checkSession();
		try {
			return getSession().createObjectMessage(object);
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createStreamMessage()
	 * @see javax.jms.Session#createStreamMessage()
	 */
	@Override
	public javax.jms.StreamMessage createStreamMessage() {
		checkSession();
		try {
			return getSession().createStreamMessage();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createTextMessage()
	 * @see javax.jms.Session#createTextMessage()
	 */
	@Override
	public javax.jms.TextMessage createTextMessage() {
		checkSession();
		try {
			return getSession().createTextMessage();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createTextMessage(String)
	 * @see javax.jms.Session#createTextMessage(String)
	 */
	@Override
	public javax.jms.TextMessage createTextMessage(String text) {
		checkSession();
		try {
			return getSession().createTextMessage(text);
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#getTransacted()
	 * @see javax.jms.Session#getTransacted()
	 */
	@Override
	public boolean getTransacted() {
		checkSession();
		try {
			return getSession().getTransacted();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#getSessionMode()
	 * @see javax.jms.Session#getAcknowledgeMode()
	 */
	@Override
	public int getSessionMode() {
		// The constructor's value is returned without checkSession, so this works even with no
		// session or after close.
		return sessionMode;
	}

	/**
	 * @see javax.jms.JMSContext#commit()
	 * @see javax.jms.Session#commit()
	 */
	@Override
	public void commit() {
		checkSession();
		try {
			getSession().commit();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#rollback()
	 * @see javax.jms.Session#rollback()
	 */
	@Override
	public void rollback() {
		checkSession();
		try {
			getSession().rollback();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#recover()
	 * @see javax.jms.Session#recover()
	 */
	@Override
	public void recover() {
		checkSession();
		try {
			getSession().recover();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createConsumer(Destination)
	 * @see javax.jms.Session#createConsumer(javax.jms.Destination)
	 */
	@Override
	public JMSConsumer createConsumer(Destination destination) {
		checkSession();
		try {
			// The underlying consumer is created before checkAutoStart runs. On a closed context,
			// the IllegalStateRuntimeException is thrown only after it exists.
			JMSConsumer consumer = new JMSConsumer(this, getSession().createConsumer(destination));
			checkAutoStart();
			return consumer;
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createConsumer(Destination, String)
	 * @see javax.jms.Session#createConsumer(javax.jms.Destination,
	 *      java.lang.String)
	 */
	@Override
	public JMSConsumer createConsumer(Destination destination, String messageSelector) {
		checkSession();
		try {
			JMSConsumer consumer = new JMSConsumer(this, getSession().createConsumer(destination, messageSelector));
			checkAutoStart();
			return consumer;
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createConsumer(Destination, String,
	 *      boolean)
	 * @see javax.jms.Session#createConsumer(javax.jms.Destination,
	 *      java.lang.String, boolean)
	 */
	@Override
	public JMSConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) {
		checkSession();
		try {
			JMSConsumer consumer = new JMSConsumer(this,
					getSession().createConsumer(destination, messageSelector, noLocal));
			checkAutoStart();
			return consumer;
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createQueue(String)
	 * @see javax.jms.Session#createQueue(java.lang.String)
	 */
	@Override
	public javax.jms.Queue createQueue(String queueName) {
		checkSession();
		try {
			return getSession().createQueue(queueName);
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createTopic(String)
	 * @see javax.jms.Session#createTopic(String)
	 */
	@Override
	public javax.jms.Topic createTopic(String topicName) {
		checkSession();
		try {
			return getSession().createTopic(topicName);
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createDurableConsumer(javax.jms.Topic, String)
	 * @see javax.jms.Session#createDurableConsumer(javax.jms.Topic,
	 *      java.lang.String)
	 */
	@Override
	public JMSConsumer createDurableConsumer(javax.jms.Topic topic, String name) {
		checkSession();
		try {
			JMSConsumer consumer = new JMSConsumer(this, getSession().createDurableConsumer(topic, name));
			checkAutoStart();
			return consumer;
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createDurableConsumer(javax.jms.Topic, String,
	 *      String, boolean)
	 * @see javax.jms.Session#createDurableConsumer(javax.jms.Topic,
	 *      java.lang.String , java.lang.String, boolean)
	 */
	@Override
	public JMSConsumer createDurableConsumer(javax.jms.Topic topic, String name, String messageSelector,
			boolean noLocal) {
		checkSession();
		try {
			JMSConsumer consumer = new JMSConsumer(this,
					getSession().createDurableConsumer(topic, name, messageSelector, noLocal));
			checkAutoStart();
			return consumer;
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createSharedDurableConsumer(javax.jms.Topic,
	 *      String)
	 * @see javax.jms.Session#createSharedDurableConsumer(javax.jms.Topic,
	 *      java.lang.String)
	 */
	@Override
	public JMSConsumer createSharedDurableConsumer(javax.jms.Topic topic, String name) {
		checkSession();
		try {
			JMSConsumer consumer = new JMSConsumer(this, getSession().createSharedDurableConsumer(topic, name));
			checkAutoStart();
			return consumer;
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createSharedDurableConsumer(javax.jms.Topic,
	 *      String,String)
	 * @see javax.jms.Session#createSharedDurableConsumer(javax.jms.Topic,
	 *      java.lang.String,java.lang.String)
	 */
	@Override
	public JMSConsumer createSharedDurableConsumer(javax.jms.Topic topic, String name, String messageSelector) {
		checkSession();
		try {
			JMSConsumer consumer = new JMSConsumer(this,
					getSession().createSharedDurableConsumer(topic, name, messageSelector));
			checkAutoStart();
			return consumer;
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createSharedConsumer(javax.jms.Topic, String)
	 */
	@Override
	public JMSConsumer createSharedConsumer(javax.jms.Topic topic, String sharedSubscriptionName) {
		checkSession();
		try {
			JMSConsumer consumer = new JMSConsumer(this,
					getSession().createSharedConsumer(topic, sharedSubscriptionName));
			checkAutoStart();
			return consumer;
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createSharedConsumer(javax.jms.Topic, String,
	 *      String)
	 */
	@Override
	public JMSConsumer createSharedConsumer(javax.jms.Topic topic, String sharedSubscriptionName,
			String messageSelector) {
		checkSession();
		try {
			JMSConsumer consumer = new JMSConsumer(this,
					getSession().createSharedConsumer(topic, sharedSubscriptionName, messageSelector));
			checkAutoStart();
			return consumer;
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createBrowser(javax.jms.Queue)
	 * @see javax.jms.Session#createBrowser(javax.jms.Queue)
	 */
	@Override
	public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue) {
		checkSession();
		try {
			// Browsers trigger auto-start like consumers, but they are returned unwrapped.
			javax.jms.QueueBrowser browser = getSession().createBrowser(queue);
			checkAutoStart();
			return browser;
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createBrowser(javax.jms.Queue, String)
	 * @see javax.jms.Session#createBrowser(javax.jms.Queue,
	 *      java.lang.String)
	 */
	@Override
	public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue, String messageSelector) {
		checkSession();
		try {
			javax.jms.QueueBrowser browser = getSession().createBrowser(queue, messageSelector);
			checkAutoStart();
			return browser;
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createTemporaryQueue()
	 */
	@Override
	public TemporaryQueue createTemporaryQueue() {
		checkSession();
		try {
			return getSession().createTemporaryQueue();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#createTemporaryTopic()
	 */
	@Override
	public TemporaryTopic createTemporaryTopic() {
		checkSession();
		try {
			return getSession().createTemporaryTopic();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * @see javax.jms.JMSContext#unsubscribe(String)
	 */
	@Override
	public void unsubscribe(String name) {
		checkSession();
		try {
			getSession().unsubscribe(name);
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/** control that the context is alive throw an exception if not */
	protected void checkNotClosed() {
		// verify that we are not closed
		if (closed) {
			// Only checkAutoStart calls this here. Other methods depend on checkSession rather
			// than the closed flag.
			throw new IllegalStateRuntimeException("Context is closed");
		}
	}

	/**
	 * acknowledges the last memorized message, if any
	 * 
	 * @see javax.jms.JMSContext#acknowledge()
	 */
	@Override
	public void acknowledge() {
		checkSession();
		try {
			// With nothing remembered, for example outside CLIENT_ACKNOWLEDGE, this does nothing.
			// The reference is kept afterwards, so a repeated call acknowledges the same message
			// again.
			if (lastMessagesWaitingAck != null)
				lastMessagesWaitingAck.acknowledge();
		} catch (JMSException e) {
			throw JMSExceptionUtils.convertToRuntimeException(e);
		}
	}

	/**
	 * used in order to acknowledge a last received message when needed<br>
	 * when acknowledge is called on the context, this last message will be
	 * acknowledged !<br>
	 * the message is only memorized when the session mode is
	 * CLIENT_ACKNOWLEDGE, otherwise nothing will be done !
	 * 
	 * @param lastMessageReceived
	 *            message to memorize in order to acknowledge it
	 * @return same message received
	 */
	public javax.jms.Message setLastMessage(javax.jms.Message lastMessageReceived) {
		// A null argument is stored too, so a receive that returns null clears the remembered
		// message in this mode.
		if (sessionMode == javax.jms.JMSContext.CLIENT_ACKNOWLEDGE)
			lastMessagesWaitingAck = lastMessageReceived;
		// The argument is returned unchanged, so callers can wrap a receive result in this call.
		return lastMessageReceived;
	}

	/**
	 * ensure session is started if expected
	 * 
	 * @throws JMSException
	 *             if the connection cannot be started
	 */
	private void checkAutoStart() throws JMSException {
		// Closed contexts are rejected before any start. start runs on every call while autoStart
		// is true, even when the connection is already started.
		checkNotClosed();
		// start if required
		if (autoStart)
			getConnection().start();
	}

}
