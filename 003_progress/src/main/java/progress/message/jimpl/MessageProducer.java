/*
 * Sends JMS messages to queues and topics by copying each outgoing message, stamping the copy with
 * destination, reply-to, message ID, delivery mode, priority, expiration and delivery time, and
 * handing it to the owning session. Queue sends go through internalSend and topic sends through
 * internalPublish. The public send overloads choose between them by whether the destination is a
 * Topic, using either the bound destination or an explicit one, never both. Producer-level
 * settings (delivery mode, priority, time to live, delivery delay, message-ID flag) are fields
 * read on each send unless arguments override them. Accessors and send paths throw the session's
 * closed exception once the producer or its session is closing, and after sending, header values
 * are copied back onto the caller's original message.
 */
package progress.message.jimpl;

import java.io.IOException;

import javax.jms.CompletionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.prAccessor;
import progress.message.jclient.Constants;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.DestinationFactory;
import progress.message.jclient.MultipartMessage;
import progress.message.util.DraDestUtil;
import progress.message.util.jclient.MessageUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.SessionConfig;

/**
 Producer is top level JMS implementation class for message production. 

*/

public class MessageProducer implements progress.message.jclient.MessageProducer
{
	/**
	 * Initial priority of every producer; setPriority and internalSend accept only values from
	 * MIN_PRIORITY to MAX_PRIORITY.
	 */
	final static int DEFAULT_PRIORITY = 4;

	/**
	 * Keys passed to prAccessor.getString to build exception text, not the text itself.
	 */
	private static final String TOP_PUB_UNIDENT_TOPIC = "TOP_PUB_UNIDENT_TOPIC";
	private static final String CHANNEL_PUSUB_UNSUPPORTED = "CHANNEL_PUSUB_UNSUPPORTED";

	private static final int PRIORITY = 255;
	private final static String MESSAGE_KEY_DESTINATION_IS_NULL = "DEST_Q_NULL";

	/**
	 * Inclusive priority bounds: 0 and 9 pass, while -1 or 10 raises PRI_OUT_RANGE.
	 */
	private static final int MIN_PRIORITY = 0;
	private static final int MAX_PRIORITY = 9;

	/**
	 * Owning session; it supplies the connection, the closed exception, the transacted and
	 * async-delivery flags, and performs the actual send.
	 */
	Session m_jsession = null;
	/**
	 * Destination the application bound this producer to, or null for an unbound producer that
	 * must name a destination on every send.
	 */
	javax.jms.Destination m_appDest = null;	
	/**
	 * Converted form of m_appDest, consulted in the constructor to decide whether a queue sender
	 * must be opened.
	 */
	Destination m_dest = null; 
	/**
	 * Milliseconds; 0 means no expiration, and a positive value becomes send time plus this value
	 * in the expiration header.
	 */
	long m_timeToLive = 0L;
	/**
	 * Milliseconds added to the send time to give the delivery time; 0 applies no delay, and a
	 * message property can override it per send.
	 */
	long m_deliveryDelay = 0L;
	/**
	 * Starts at 2, the javax.jms PERSISTENT value; checkDeliveryModeNeedsUpgrade may replace the
	 * mode used at send time.
	 */
	private int m_deliveryMode = 2;
	int m_priority = DEFAULT_PRIORITY;
	/**
	 * When false, internalSend assigns a fresh message ID; internalPublish assigns one regardless
	 * of this flag.
	 */
	boolean m_disableMessageID = false;
	boolean m_disableTimestamp = false;
	/**
	 * Copied from the connection at construction; in by-delivery-mode topic publishing it makes
	 * NON_PERSISTENT and PERSISTENT sends synchronous.
	 */
	protected boolean m_isSecure = false;
	/**
	 * Set by close() and never cleared; checked together with the session's own closing state.
	 */
	boolean m_closing = false;
	/**
	 * Fetched once in the constructor so each send can build message IDs without asking the
	 * connection; queue sends pass the prefix, topic sends pass null instead.
	 */
	private long m_brokerID; // cached
	private String m_brokerMIDPrefix; // cached, can be null
	/**
	 * Whether a destination was supplied at construction; setDeliveryMode refuses DISCARDABLE only
	 * for bound producers.
	 */
	private boolean m_isBound = true;
	/**
	 * True only when the connection enables non-persistent replication upgrade and is fault
	 * tolerant; fixed for the producer's lifetime.
	 */
	protected final boolean m_NPReplUpgrade;
	
	// NB: destination may be null for unbound producers
	public MessageProducer(Session session, javax.jms.Destination dest)
			throws JMSException
	{
        m_jsession = session;
        m_isSecure = m_jsession.m_jconnection.isSecure();
        m_NPReplUpgrade = m_jsession.m_jconnection.getNPReplUpgrade() 
        						&& m_jsession.m_jconnection.isFaultTolerant();

        m_appDest = dest;
        
		if (m_appDest != null) 
		{
			// Converts the application's destination into the implementation's Destination type so
			// its subtype can be tested below.
			m_dest = (Destination)DestinationFactory.createSonicDestination(m_appDest);
			// for multi topic protect against changing of destination
			// after creation
			if (m_dest instanceof MultiTopic)
			{
				m_dest = ((MultiTopic) m_dest).protectedClone();
				// Replacing m_appDest as well means getDestination and every bound send use the
				// clone, not the caller's object.
				m_appDest = m_dest;
			}
			m_isBound = true;
		} 
		else 
		{
			m_isBound = false;
		}			
						
		// get broker id here so that we don't have to
		// keep digging for connetion object on each send
		m_brokerID = m_jsession.m_jconnection.getBrokerID();
		m_brokerMIDPrefix = m_jsession.m_jconnection.getBrokerMIDPrefix();		

		// Only queue destinations get an open-sender request at construction; if it fails the
		// exception leaves before the producer is registered.
		if (m_dest instanceof javax.jms.Queue)
		{
			makeOpenRequest();		
		}		
		
		// Registration runs last, so a producer whose construction throws is never added to the
		// session.
		session.addProducer(this);
	}

	public void setDisableMessageID(boolean value) throws JMSException {
		if (isClosing() || m_jsession.isClosing()) {
			throw m_jsession.getJMSObjectClosedException();
		}
		m_disableMessageID = value;
	}

	public boolean getDisableMessageID() throws JMSException {
		if (isClosing() || m_jsession.isClosing()) {
			throw m_jsession.getJMSObjectClosedException();
		}
		return (m_disableMessageID);
	}

	public void setDisableMessageTimestamp(boolean value) throws JMSException {
		if (isClosing() || m_jsession.isClosing()) {
			throw m_jsession.getJMSObjectClosedException();
		}
		m_disableTimestamp = value;
	}

	public boolean getDisableMessageTimestamp() throws JMSException {
		if (isClosing() || m_jsession.isClosing()) {
			throw m_jsession.getJMSObjectClosedException();
		}
		return (m_disableTimestamp);
	}

	public final void setDeliveryMode(int deliveryMode) throws JMSException {
        // DISCARDABLE is refused for a bound queue producer and for a bound topic producer on a
        // transacted session; the send overloads that take a delivery mode repeat the check per
        // call. This check precedes the closed check, so a closed producer can report the
        // discardable error instead.
        if (m_isBound && deliveryMode == DeliveryMode.DISCARDABLE)
        {           
        	if (m_appDest instanceof javax.jms.Queue) 
        	{
                throw new javax.jms.IllegalStateException(
                        prAccessor.getString("DISCARDABLE_INVALID"));
            } 
        	else if (m_appDest instanceof javax.jms.Topic && m_jsession.getTransactedFlag())
        	{
            	throw new javax.jms.IllegalStateException(
            	prAccessor.getString("DISCARDABLE_INVALID"));
            }
        }
        
		if (isClosing() || m_jsession.isClosing()) {
			throw (m_jsession.getJMSObjectClosedException());
		}
		m_deliveryMode = deliveryMode;
	}

	public int getDeliveryMode() throws JMSException {
		if (isClosing() || m_jsession.isClosing()) {
			throw (m_jsession.getJMSObjectClosedException());
		}
		return (m_deliveryMode);
	}

	public int getPriority() throws JMSException {
		if (isClosing() || m_jsession.isClosing()) {
			throw (m_jsession.getJMSObjectClosedException());
		}
		return (m_priority);
	}

	// setting time to live to 0 means live indefinitely.
	public void setTimeToLive(long timeToLive) throws JMSException {
		// Validated against the current delivery delay: with a delay of 5000, a TTL of 3000 fails
		// INVALID_DELAY, while a TTL of 0 passes.
		checkClosingAndValidateDeliveryDelay(m_deliveryDelay, timeToLive);
		m_timeToLive = timeToLive;
	}

	public long getTimeToLive() throws JMSException {
		if (isClosing() || m_jsession.isClosing()) {
			throw (m_jsession.getJMSObjectClosedException());
		}
		return (m_timeToLive);
	}
	
    public void setDeliveryDelay(long deliveryDelay) throws JMSException {
        // A negative delay fails NEGATIVE_DELAY and a delay above a positive TTL fails
        // INVALID_DELAY, so when raising both, set the TTL first.
        checkClosingAndValidateDeliveryDelay(deliveryDelay, m_timeToLive);
        m_deliveryDelay = deliveryDelay;
    }
    
    /**
     * The parameter named m_timeToLive hides the field; each setter passes the pair of values that
     * would hold after its change.
     */
    private void checkClosingAndValidateDeliveryDelay(long deliveryDelay, long m_timeToLive) throws JMSException
    {
        if (isClosing() || m_jsession.isClosing())
        {
            throw (m_jsession.getJMSObjectClosedException());
        }    
        validateDeliveryDelay(deliveryDelay, m_timeToLive); 
    }
    
    public long getDeliveryDelay() throws JMSException
    {
        if (isClosing() || m_jsession.isClosing())
        {
            throw (m_jsession.getJMSObjectClosedException());  
        }    
        return  m_deliveryDelay;
    }

	public void close() throws JMSException {
		// The flag is set before deregistering, so later accessor and send calls on this object
		// throw the session's closed exception.
		m_closing = true;
		m_jsession.removeProducer(this);
	}

	boolean isClosing() {
		return m_closing;
	}

	/**
	 * Sends to a queue on a copy of the caller's message: validate, copy, stamp headers, prepare
	 * any channel, compute expiration and delivery time, pick synchronous or asynchronous
	 * delivery, send, then copy header values back to the caller's message.
	 */
	public final void internalSend(javax.jms.Queue queue, javax.jms.Message message,
			int deliveryMode, int priority, long timeToLive, long deliveryDelay)
			throws JMSException 
	{
		Message jmessage = null;

		if (isClosing() || m_jsession.isClosing()) 
		{
			throw (m_jsession.getJMSObjectClosedException());
		}

		if (queue == null) 
		{
			throw new InvalidDestinationException(
					prAccessor.getString(MESSAGE_KEY_DESTINATION_IS_NULL));
		}


        Destination jDest = (Destination)DestinationFactory.createSonicDestination(queue);
        // Lets the destination reject the message before any copying or ID assignment.
        jDest.validateForSend(message);

		// Implementation messages are cloned; any other JMS message is copied into an
		// implementation message through the session.
		if (message instanceof Message) 
		{
			Message m = (Message) message;
			jmessage = (Message)m.protectedClone();
		}
		else 
		{
			jmessage = MessageUtil.copyMessage(message, m_jsession);
		}

		priority = setDefaultPriority(priority);
		// The priority argument is range-checked per send, since overloads can pass values that
		// never went through setPriority.
		if (priority < MIN_PRIORITY || priority > MAX_PRIORITY) 
		{
			throw JMSExceptionUtil.createJMSException(prAccessor.getString("PRI_OUT_RANGE"), null);
		}

		// mark the envelope as point-to-point
		jmessage.m_zenvelope.setPtp((byte) 12);


		// Reply-to is read before the destination is overwritten, then passed to adjustJMSReplyTo
		// together with the new queue.
		javax.jms.Destination replyTo = jmessage.getReplyTo(true, true);

		jmessage.setJMSDestination(queue);
		jmessage.setDefaultRoutingForURLDestination(queue);
		jmessage.validateUndeliveredDestination(queue, m_jsession.getJconnection().getRoutingNodeName());
		
		jmessage.adjustJMSReplyTo(queue, m_jsession, replyTo);	

		// The copy's ID is cleared before a new one is built from the cached broker ID, the
		// connection's next ID and the cached prefix.
		if (m_disableMessageID == false) 
		{
			try
			{
				jmessage.setJMSMessageID(null);
				jmessage.setMessageID(m_brokerID,
						m_jsession.m_jconnection.getNextMessageID(),
						m_brokerMIDPrefix);
			}
			catch (EGeneralException ge) 
			{
				// Both checked exceptions from ID generation are rethrown as JMSException.
				throw JMSExceptionUtil.createJMSException(ge);
			} 
			catch (IOException e) 
			{
				throw JMSExceptionUtil.createJMSException(e);
			}
			
		}

		jmessage.setJMSRedelivered(false);
		
		// The possibly upgraded mode is the one stamped, used for the sync decision below and
		// copied back to the caller's message.
		deliveryMode = checkDeliveryModeNeedsUpgrade(deliveryMode);
		jmessage.setJMSDeliveryMode(deliveryMode);
		jmessage.setJMSPriority(priority);
		
		populateExtendedType(jmessage);
		
		// Clears the GSA publication flag and removes JMSXDeliveryCount from the copy's properties
		// before marshal serializes it.
		jmessage.m_zenvelope.getMgram().getRoutingHandle().setGSAPublication(false);
		jmessage.m_zenvelope.getProperties().remove("JMSXDeliveryCount");	 	
		jmessage.marshal();
		ChannelAdmin ca = null;
		// Channel setup runs before the send so a failure aborts it; the three reflective
		// exceptions from creating the channel admin map to codes -2000, -2003 and -2002.
		if (jmessage.hasChannelReference()) 
		{
			try 
			{
				// check for Transacted session. Can't have channels going thru transacted
				// sessions
				if (m_jsession.getTransactedFlag()) 
				{
					throw new javax.jms.IllegalStateException(
							prAccessor.getString("CHANNEL_SEND_ON_TXN_SESSION"));
				}
				ca = ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin(
						jmessage.getChannel());
				ca.connect(jmessage, m_jsession.getJconnection());
				ca.preSend();
			} 
			catch (ClassNotFoundException e) 
			{
				throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), "-2000", e);
			} 
			catch (java.lang.IllegalAccessException e) 
			{
				throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", e);
			} 
			catch (InstantiationException e) 
			{
				throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", e);
			}
		}

		// set JMS expiration field
		long currentTime = System.currentTimeMillis();
		// Example: a TTL of 60000 at send time 1000 gives expiration 61000; a TTL of 0 or below
		// gives 0, meaning no expiration.
		long expiration = (timeToLive > 0) ? currentTime + timeToLive : 0L;
		jmessage.setJMSExpiration(expiration);
		
		// set JMS deliveryDelay = current time + value
        doJMSDeliveryDelaySupport(currentTime, timeToLive, deliveryDelay, jmessage.getEnvelope());
        
		// Transacted sessions send synchronously; with async delivery enabled only
		// NON_PERSISTENT_SYNC is synchronous; in the other two modes everything except
		// NON_PERSISTENT_ASYNC is synchronous.
		boolean sync = false;		
		if (m_jsession.getTransactedFlag())
		{
			sync = true;			
		}
		else 
		if (m_jsession.getAsyncDeliveryMode() == Constants.ASYNC_DELIVERY_MODE_ENABLED.intValue())
		{
			if(deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC)
			{
				sync = true;
			}
			else		
			if(deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED || deliveryMode == DeliveryMode.PERSISTENT)
			{
				sync = false;
			}
			else
			{
				sync = false;
			}
		}
		else
		if (m_jsession.getAsyncDeliveryMode() == Constants.ASYNC_DELIVERY_MODE_DISABLED.intValue())
		{
			if(deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC)
			{
				sync = false;
			}
			else
			{
				sync = true;
			}
		}
		else // ASYNC_DELIVERY_MODE_BY_DELIVERY_MODE
		{
			if(deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC)
			{
				sync = false;
			}
			else		
			if(deliveryMode == DeliveryMode.NON_PERSISTENT)
			{
				sync = true;
			}
			else		
			if(deliveryMode == DeliveryMode.PERSISTENT)
			{
				sync = true;
			}
			else
			if(deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED)
			{
				sync = true;
			}
			else
			if(deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC)
			{
				sync = true;
			}
			else
			{
				sync = true;
			}
		}

		// Queue sends pass true for the acknowledgement flag that sendMessage computes case by
		// case for topics.
		m_jsession.send(queue, jmessage, sync, true);
		
		// if a sent message has an associated channel, complete
		// the channel connection now that the message is sent
		if (jmessage.hasChannelReference()) 
		{
			// ca is assigned only in the earlier channel block guarded by the same
			// hasChannelReference check.
			ca.internalCompleteConnection();
			ca.connectionMade();
		}

		// set JMS Header fields
		message.setJMSDeliveryMode(jmessage.getJMSDeliveryMode());
		message.setJMSMessageID(jmessage.getJMSMessageID());
		message.setJMSTimestamp(jmessage.getJMSTimestamp());

		// Expiration, priority, destination and any delivery time are copied back only after the
		// send has returned.
		configMessageJMSDetails(jmessage, message);
	}

	/**
	 * Publishes to a topic along the same path as internalSend, but writes most fields straight
	 * into the envelope, assigns a message ID without the broker prefix, refuses messages with
	 * channels, and lets sendMessage choose the sync and acknowledgement flags.
	 */
	public final void internalPublish(javax.jms.Topic topic, javax.jms.Message message, 
			int deliveryMode, int priority, long timeToLive, long deliveryDelay) 
														 throws JMSException
	{		
	    Message jMessage; 
		
	    if (isClosing() || m_jsession.isClosing())
	    {
	    	throw (m_jsession.getJMSObjectClosedException());
	    }

		if (topic == null) 
		{
			throw new InvalidDestinationException(
					prAccessor.getString(TOP_PUB_UNIDENT_TOPIC));
		}			

	    Destination jDest = (Destination)DestinationFactory.createSonicDestination(topic);
	    jDest.validateForSend(message);	    

	    // Records whether the caller's message is an implementation message, which decides how
	    // header values are copied back afterwards.
	    boolean isSonic;    
		if (message instanceof Message)
		{
		    isSonic = true;
		    jMessage = makeCopyOfMessage((Message) message);
		}
		else
		{
		    isSonic = false;
		    jMessage = MessageUtil.copyMessage(message, m_jsession);
		}

		// Destination, reply-to and message ID are set on the copy before the per-send settings
		// below are written to its envelope.
		Envelope jMessageEnv = findJMessageEnvelope(topic, jMessage);
		
		// now we can set non-per-destination parts, e.g., the delivery mode,
		// priority and expiration time
		
		deliveryMode = checkDeliveryModeNeedsUpgrade(deliveryMode);
		jMessageEnv.setDeliveryMode(deliveryMode);
		// Only the low eight bits are stored, so a priority of 260 would be written as 4.
		jMessageEnv.setPriority((byte) (priority & 0xff));



		populateExtendedType(jMessage);
		
		jMessageEnv.getMgram().getRoutingHandle().setGSAPublication(false);
		// Marshal runs before ptpToPubsub and before expiration and delivery time are set on the
		// envelope.
		jMessage.marshal();

		jMessageEnv.ptpToPubsub();

		// set JMS expiration field
		long currentTime = System.currentTimeMillis();
		jMessageEnv.setExpirationTime((timeToLive > 0) ? currentTime + timeToLive : 0L);
		
        // set JMS deliveryDelay = current time + value
        doJMSDeliveryDelaySupport(currentTime, timeToLive, deliveryDelay, jMessageEnv);
		
		// all that's left is to publish it on the topic
		
		sendMessage(topic, deliveryMode, jMessage);
		
		// set the JMS details -- really just a copy from jMessage since that's sent off
		
		configMessageProperties(message, jMessage, isSonic, jMessageEnv);
	}


	/**
	 * Multipart messages get the multipart extended type; every other message has it set to null,
	 * replacing any value the copy carried.
	 */
	private void populateExtendedType(Message jmessage) throws JMSException
	{
		if (jmessage instanceof MultipartMessage)
		{
			jmessage.setExtendedType("x-sonicmq-multipart");
		}
		else
		{
			jmessage.setExtendedType(null);
		}
	}

	/**
	 * Example: with m_NPReplUpgrade true, NON_PERSISTENT_ASYNC becomes NON_PERSISTENT_REPLICATED,
	 * while PERSISTENT and DISCARDABLE pass through unchanged.
	 */
	private int checkDeliveryModeNeedsUpgrade(int deliveryMode)
	{
		// upgrade non-persistent messages to replicated non-persistent
		// if the connection is fault tolerant and upgrading is enabled.

		if (m_NPReplUpgrade && (deliveryMode == DeliveryMode.NON_PERSISTENT ||
				deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC || 
				deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC))
		{
			deliveryMode = DeliveryMode.NON_PERSISTENT_REPLICATED;
		}
		return deliveryMode;
	}
	
	private Message makeCopyOfMessage(Message message) throws JMSException
	{
		Message jMessage;
		// Topic publishing refuses any message with a channel, raising CHANNEL_PUSUB_UNSUPPORTED
		// before cloning.
		if (message.hasChannel())
		{
			throw new javax.jms.IllegalStateException(
					prAccessor.getString(CHANNEL_PUSUB_UNSUPPORTED));
		}
		jMessage = (Message)message.protectedClone();
		return jMessage;
	}

	private Envelope findJMessageEnvelope(javax.jms.Topic topic, Message jmessage) throws JMSException
	{
		// set up the destination, reply-to and message ID of the copy
		// and return its envelope
		
		Envelope jMessageEnv = jmessage.getEnvelope();
		
		try 
		{
			javax.jms.Destination replyTo = jmessage.getReplyTo(true, true);	
			
			jmessage.setJMSDestination(topic);
			jmessage.setDefaultRoutingForURLDestination(topic);
			
			jmessage.validateUndeliveredDestination(topic, m_jsession.getJconnection().getRoutingNodeName()); // should be ok as a topic/publish
			
			// Routing is read after setDefaultRoutingForURLDestination, so routing set there also
			// requires a broker session version of at least 25.
			if (jMessageEnv.getRouting() != null)
			{
				if (m_jsession.m_jconnection.getBrokerSessionVer() < 25)
				{
					throw new InvalidDestinationException(prAccessor.getString("REMOTE_PUBSUB_NOT_SUPPORTED"));			
				}
			}
			
			jmessage.adjustJMSReplyTo(topic, m_jsession, replyTo);	

			// Unlike internalSend, this runs even when message IDs are disabled on the producer.
			jmessage.setJMSMessageID(null);		
			jmessage.setMessageID(m_brokerID,
					m_jsession.m_jconnection.getNextMessageID(), null); // no broker MID prefix here
					
			jmessage.setJMSRedelivered(false);
		} 
		catch (IOException ge) 
		{
			throw JMSExceptionUtil.createJMSException(ge);
		}
		return jMessageEnv;
	}

	/**
     * Determine if the publish is synchronous and whether it is acknowledged.
     *
     * A transacted session on a broker session version of at least 25 always
     * sends synchronously; otherwise the session's async delivery mode decides,
     * and if that is set to "by delivery mode" the message's delivery mode decides.
     */
	
	private void sendMessage(javax.jms.Topic topic, int deliveryMode, Message jmessage) throws JMSException
	{
		// acked starts false and is set only for PERSISTENT and NON_PERSISTENT_REPLICATED in the
		// branches below.
		boolean acked = false;
		boolean sync = false;
		
        // A transacted session on a version 25 or later broker sends synchronously and
        // unacknowledged, whatever the delivery mode.
        if (m_jsession.m_jconnection.getBrokerSessionVer() >= 25 && m_jsession.getTransactedFlag())
        {
        	sync = true;
        }
        else if (Constants.ASYNC_DELIVERY_MODE_ENABLED.intValue() == m_jsession.getAsyncDeliveryMode())
        {
        	if(deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC)
        	{
        		sync = true;		
        	}
        	else if(deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED || deliveryMode == DeliveryMode.PERSISTENT)
        	{
        		sync = false;
        		acked = true;
        	}
        	else
        	{
        		sync = false;
        	}
        }        	  
        else if (Constants.ASYNC_DELIVERY_MODE_DISABLED.intValue() == m_jsession.getAsyncDeliveryMode())
        {
        	if(deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC || deliveryMode == DeliveryMode.DISCARDABLE)
        	{
        		sync = false;
        	}
        	else 
        	{
        		sync = true;
        	}
        }
        else // ..._BY_DELIVERY_MODE
        {
        	if(deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC || deliveryMode == DeliveryMode.DISCARDABLE)
        	{
        		sync = false;
        	}
        	else if(deliveryMode == DeliveryMode.NON_PERSISTENT)
        	{
        		// Example: a NON_PERSISTENT publish in this mode is synchronous only on a secure
        		// connection.
        		sync = m_isSecure;
        	}
        	else if(deliveryMode == DeliveryMode.PERSISTENT)
        	{
        		acked = true;
        		if(m_isSecure)
        		{
        			sync = true;
        		}
        		else
        		{ 
        			// Reached only for brokers below version 25, since newer transacted sessions
        			// took the first branch; such a PERSISTENT publish goes asynchronous and
        			// unacknowledged.
        			if(m_jsession.getTransactedFlag())
        			{
        				sync = false;
        				acked = false;
        			}
        			else
        			{
        				sync = true; 
        			}
        		}
        	}
        	else if(deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED)
        	{
        		sync = true;
        		acked = true;
        	}
        	else if(deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC)
        	{
        		sync = true;
        	}
        	else
        	{				
        		sync = true;
        	}
        }
        
		// now, send the message
		
		m_jsession.send(topic, jmessage, sync, acked);
	}
	
	/**
	 * For implementation messages, envelope fields including subject and routing are written
	 * directly; foreign messages only receive values through their JMS setters.
	 */
	private void configMessageProperties(javax.jms.Message message, Message jmessage, boolean isSonic, Envelope jMessageEnv) 
														     	throws JMSException
	{
		// copy the sent message's header values back to the caller's message
		if (isSonic)
		{
			Envelope messageEnv = ((Message) message).getEnvelope();
			
			messageEnv.setDeliveryMode(jmessage.getJMSDeliveryMode());
			messageEnv.setTimestamp(jMessageEnv.getTimestamp());
			// The caller's JMS message ID is cleared before its envelope receives the copy's
			// broker and connection-local ID.
			message.setJMSMessageID(null);
			messageEnv.setMessageID(jMessageEnv.getBrokerID(), jMessageEnv.getConnectionAndLocalID(), null);
			messageEnv.setExpirationTime(jMessageEnv.getExpirationTime());
			
			// Delivery time is copied only when the copy has one, so a message sent without delay
			// keeps its own value.
			if (jmessage.getEnvelope().getDeliveryTime() > 0L)
			{
			    messageEnv.setDeliveryTime(jMessageEnv.getDeliveryTime());
			}
			
			messageEnv.setPriority(jMessageEnv.getPriority());
			
			messageEnv.getMessage().setSubject(jMessageEnv.getMessage().getSubject());	
			messageEnv.setRouting(jMessageEnv.getRouting());
		}
		else 
		{
			// a foreign message only gets its JMS header fields set
			message.setJMSDeliveryMode(jmessage.getJMSDeliveryMode());
			message.setJMSTimestamp(jmessage.getJMSTimestamp());
			message.setJMSMessageID(jmessage.getJMSMessageID());
			configMessageJMSDetails(jmessage, message);
		}		
	}

	/**
	 * Helper method to configure JMS spec-ed details of a message sent - JMS
	 * expiration, priority, and destination.
	 * 
	 * @param jmessage
	 *            the internally configured message to be sent
	 * @param jmsMessage
	 *            the user-facing JMS message - possibly of any type, including
	 *            the SonicMQ jclient type 'Message'
	 */
	private static void configMessageJMSDetails(Message jmessage, javax.jms.Message jmsMessage)
			throws JMSException 
	{
		jmsMessage.setJMSExpiration(jmessage.getJMSExpiration());
		jmsMessage.setJMSPriority(jmessage.getJMSPriority());
		jmsMessage.setJMSDestination(jmessage.getJMSDestination());
		
		// Delivery time is exposed as the long property JMSDeliveryTime only when a delay was
		// applied; a zero time adds no property.
		if (jmessage.getEnvelope().getDeliveryTime() > 0L)
		{
		    jmsMessage.setLongProperty("JMSDeliveryTime", jmessage.getEnvelope().getDeliveryTime());
		}
	}
	
	// private validation functions

	//CHECKSTYLE:OFF
	private void doJMSDeliveryDelaySupport(long currentTime, long sendTimeToLive, long producerDeliveryDelay, Envelope message) throws JMSException
	{
	    long currentDeliveryDelay = producerDeliveryDelay;	
	    
	    // the message's "JMS_SonicMQ_deliveryDelay" property overrides
	    // the producer's delivery delay
	    Long sonicDeliveryDelay = (Long) (message.getProperty("JMS_SonicMQ_deliveryDelay")); 
	    // Example: producer delay 0 with a property of 2000 at send time 10000 gives delivery time
	    // 12000; a property of 0 cancels a producer delay.
	    if (sonicDeliveryDelay != null)
	    {
	        currentDeliveryDelay = sonicDeliveryDelay;
	    } 
	        
	    // only set the delivery time if the deliveryDelay is non-zero
	    if (currentDeliveryDelay != 0L)
	    {
	        // validate that we can support the delivery delay before setting the value
	        validateDeliveryDelay(currentDeliveryDelay, sendTimeToLive); 	       
	        
	        // set JMS deliveryDelay = current time + value
	        long deliveryTime = currentTime + currentDeliveryDelay;
	        message.setDeliveryTime(deliveryTime);
	    }
	}
	//CHECKSTYLE:ON
		
	private void validateDeliveryDelay(long deliveryDelay, long timeToLive) throws JMSException
	{
	    if (deliveryDelay != 0L) // only validate when delivery delay is set
	    {
	        // Example: a delay of 3000 fails with a TTL of 2000 but passes with a TTL of 0.
	        if (deliveryDelay < 0L)
	        {
	            throw JMSExceptionUtil.createJMSException(prAccessor.getString("NEGATIVE_DELAY"), null);           
	        }
	        // only validate TTL if set, Delay is guaranteed positive at this point
	        else if (timeToLive > 0L && deliveryDelay > timeToLive)
	        {
	            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_DELAY"), null);           
	        }
	    }
	}

	/**
	 * Asks the broker to open a sender on the producer's queue.
	 * 
	 * @throws JMSException
	 */
	private void makeOpenRequest() throws JMSException
	{
		// The request carries the destination name, then one boolean and, when it is true, the
		// routing name; the reply starts with a success boolean, followed on failure by error text
		// and a code.
		try
		{
			String userid = m_jsession.m_zconnection.getEffectiveUid();
			String appid  = m_jsession.m_zconnection.getApplicationId();

			progress.message.zclient.Message openReq = new progress.message.zclient.Message(
					SessionConfig.getAdminPrefix(userid , appid ) + ".openSender");

			String destination = DestUtil.getDestinationName(m_appDest);
			String routing = DestUtil.getRoutingName(m_appDest);
		
			openReq.writeUTF(destination);
			// without routing, HTTP(S) destinations use the HTTP routing
			if (routing == null)
			{
				if (DraDestUtil.isHttpOrHttps(destination))
				{
					routing = DraDestUtil.SONIC_HTTP;
				}
				else
				{
					// Exactly one flag is written: false here, or true below together with the
					// routing name.
					openReq.writeBoolean(false);
				}
			}
			if (routing != null)
			{
				openReq.writeBoolean(true);				
				openReq.writeUTF(routing);
			}
			
			Envelope openEnvelope = new Envelope(openReq);			
			IJobResolver openSenderResolver = m_jsession.getAckSession().getConnection();			
			
			// The reply replaces openReq and is read back field by field in the order described
			// above.
			openReq = m_jsession.getAckSession().request(openEnvelope, -1, openSenderResolver);
			boolean success = openReq.readBoolean();
			if (!success)
			{
				String errmsg = openReq.readUTF();
				int errcode = openReq.readInt();
				// Error code 3005 becomes InvalidDestinationException; any other code becomes a
				// generic JMSException carrying the broker's text.
				if (errcode == 3005) 
				{
					throw new InvalidDestinationException(errmsg);
				}
				else
				{
					throw JMSExceptionUtil.createJMSException(errmsg, null);
				}
			}
		}
		catch (EGeneralException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch (java.io.IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public final void setPriority(int priority) throws JMSException
	{
		if (isClosing() || m_jsession.isClosing())
		{
			throw (m_jsession.getJMSObjectClosedException());
		}

		priority = setDefaultPriority(priority);
		// Example: 9 is stored, while 10 throws PRI_OUT_RANGE and leaves m_priority unchanged.
		if (priority < MIN_PRIORITY || priority > MAX_PRIORITY)
		{
			throw JMSExceptionUtil.createJMSException(prAccessor.getString("PRI_OUT_RANGE"), null);
		}
		m_priority = priority;
	}
	
	private int setDefaultPriority(int priority)
	{
		if (priority == DEFAULT_PRIORITY)
		{
			priority = DEFAULT_PRIORITY;
		}
		return priority;
	}

	public void send(javax.jms.Message message) throws JMSException,
			UnsupportedOperationException 
	{
		// Throws the unchecked UnsupportedOperationException when the producer was created without
		// a destination.
		validateAppDest();
		
		if (m_appDest instanceof javax.jms.Topic)
		{
			internalPublish((javax.jms.Topic) m_appDest, message, m_deliveryMode, m_priority,	m_timeToLive, m_deliveryDelay);
		}
		else 
		{
			internalSend((javax.jms.Queue) m_appDest, message, m_deliveryMode,	m_priority, m_timeToLive, m_deliveryDelay);
		}
	}

	public void send(javax.jms.Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException, UnsupportedOperationException 
	{
		validateAppDest();
		
		if (m_appDest instanceof javax.jms.Topic)
		{
            // The per-call delivery mode needs its own check, because setDeliveryMode's
            // DISCARDABLE rule covers only the field.
            if (deliveryMode == DeliveryMode.DISCARDABLE && m_jsession.getTransactedFlag())
            {
                throw new javax.jms.IllegalStateException(
                prAccessor.getString("DISCARDABLE_INVALID"));
            }			
            
			// The producer's delivery delay still applies, since this overload takes no delay
			// argument.
			internalPublish((javax.jms.Topic) m_appDest, message, deliveryMode, priority, timeToLive, m_deliveryDelay);
		}
		else 
		{
		    if (deliveryMode == DeliveryMode.DISCARDABLE)
		    {
                throw new javax.jms.IllegalStateException(
                    prAccessor.getString("DISCARDABLE_INVALID"));
            }
		    
			internalSend((javax.jms.Queue) m_appDest, message, deliveryMode, priority, timeToLive, m_deliveryDelay);
		}
	}
	
	private void validateAppDest()
	{
		if (m_appDest == null)
		{
			throw new UnsupportedOperationException(
					prAccessor.getString("DEST_D_NULL"));
		}
	}

	public final void send(javax.jms.Destination destination, javax.jms.Message message)
			throws JMSException, UnsupportedOperationException 
	{
		// An explicit destination is allowed only on an unbound producer; a bound one throws
		// DEST_D_ALREADY_SET.
		checkAppDest();

		// Anything that is not a Topic is cast to Queue, so a null destination reaches
		// internalSend and fails there with DEST_Q_NULL.
		if (destination instanceof javax.jms.Topic) 
		{
			internalPublish((javax.jms.Topic) destination, message, m_deliveryMode, m_priority, m_timeToLive, m_deliveryDelay);
		}
		else
		{
			internalSend((javax.jms.Queue) destination, message, m_deliveryMode, m_priority, m_timeToLive, m_deliveryDelay);
		}
	}

	public final void send(javax.jms.Destination destination,
			javax.jms.Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException,
			UnsupportedOperationException 
	{
		checkAppDest();

		if (destination instanceof javax.jms.Topic) 
		{
		    if (deliveryMode == DeliveryMode.DISCARDABLE && m_jsession.getTransactedFlag())
		    {
		    	throw new javax.jms.IllegalStateException(
		    			prAccessor.getString("DISCARDABLE_INVALID"));
		    }
		    
		    internalPublish((javax.jms.Topic) destination, message, deliveryMode, priority, timeToLive, m_deliveryDelay);
		}
		else 
		{
		    if (deliveryMode == DeliveryMode.DISCARDABLE)
		    {
		    	throw new javax.jms.IllegalStateException(
		    			prAccessor.getString("DISCARDABLE_INVALID"));
		    }
		    
			internalSend((javax.jms.Queue) destination, message, deliveryMode, priority, timeToLive, this.m_deliveryDelay);
		}
	}
	
	private void checkAppDest()
	{
		if (m_appDest != null)
		{
			throw new UnsupportedOperationException(
					prAccessor.getString("DEST_D_ALREADY_SET"));
		}
	}
	
	/**
	 * Send Completion Listener support.
	 */
	public void send(javax.jms.Message message,
					 CompletionListener completionListener) 
	throws JMSException
	{
		// The listener runs on the caller's thread after send returns; on failure it is notified
		// before the same exception is rethrown.
		try
		{
			send(message);
			processCompletionEvent(message, completionListener);
		}
		catch (JMSException exception)
		{
			processExceptionEvent(message, exception, completionListener);
			throw exception;
		}
	}

	private void processCompletionEvent(javax.jms.Message message, CompletionListener completionListener)
	{
		// A null listener turns both notifications into no-ops.
		if (completionListener != null)
		{
			completionListener.onCompletion(message);
		}
	}

	private void processExceptionEvent(javax.jms.Message message, JMSException exception, CompletionListener completionListener)
	{
		if (completionListener != null)
		{
			completionListener.onException(message, exception);
		}
	}

	public void send(javax.jms.Message message,
					 int deliveryMode,
					 int priority,
					 long timeToLive,
					 CompletionListener completionListener) 
	throws JMSException
	{
		try
		{
			// Same completion pattern as the two-argument listener send, delegating to the
			// four-argument bound send.
			send(message, deliveryMode, priority, timeToLive);
			processCompletionEvent(message, completionListener);
		}
		catch (JMSException exception)
		{
			processExceptionEvent(message, exception, completionListener);
			throw exception;
		}
	}
	
	public void send(javax.jms.Destination destination,
					 javax.jms.Message message, 
					 CompletionListener completionListener) 
	throws JMSException
	{
		try
		{
			// Same completion pattern, delegating to the explicit-destination send, which requires
			// an unbound producer.
			send(destination, message);
			processCompletionEvent(message, completionListener);
		}
		catch (JMSException exception)
		{
			processExceptionEvent(message, exception, completionListener);
			throw exception;
		}
	}

	public void send(javax.jms.Destination destination,
					 javax.jms.Message message, 
					 int deliveryMode, 
					 int priority,
					 long timeToLive,
					 CompletionListener completionListener)
	throws JMSException
	{
		try
		{
			// Same completion pattern, with per-call delivery mode, priority and TTL but the
			// producer's delivery delay.
			send(destination, message, deliveryMode, priority, timeToLive);
			processCompletionEvent(message, completionListener);
		}
		catch (JMSException exception)
		{
			processExceptionEvent(message, exception, completionListener);
			throw exception;
		}
	}
	
	public javax.jms.Destination getDestination()
	throws JMSException
	{
		if (isClosing() || m_jsession.isClosing())
		{
			throw m_jsession.getJMSObjectClosedException();
		}
		// Returns the bound destination, the protected clone for a multi topic, or null for an
		// unbound producer.
		return m_appDest;
	}
	
	/**
	 * Helper method to determine whether a dest-msg pair match the heuristics 
	 * to set the broker's ambiguous dest to non-null
	 * 
	 * @param dest the destination name
	 * @param msg the message to be sent
	 * @return true if dest is an HTTP(S) URL and the message carries a destination URL property
	 */
	final static boolean isAmbiguousURLDestination(String dest, javax.jms.Message msg)
	{
		if (dest != null && DraDestUtil.isHttpOrHttps(dest))
		{
			// A JMSException while reading the property counts as not ambiguous.
			try {
				if (msg.getStringProperty("X-HTTP-DestinationURL") == null)
				{
					return false;
				}
				else
				{
					return true;
				}
			} catch (JMSException e) {
				return false;
			}
		}
		return false;
	}
}
