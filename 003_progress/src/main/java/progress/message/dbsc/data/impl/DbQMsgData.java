/*
 * Holds the header values of one queue message record, optionally with the message object and
 * queue name. Every constructor ends up in the six-argument one, which sets only the header
 * fields. The fields are public, so callers can also read or change them directly after
 * construction without going through the getters.
 */
package progress.message.dbsc.data.impl;

import progress.message.dbsc.data.IDbQMsgData;
import progress.message.dbsc.pse.pc.ptp.PSEQMessage;

public class DbQMsgData implements IDbQMsgData {
    public long 	m_messageId;
    public int 		m_messageSize;
    public long 	m_expiration;
    public int 		m_priority;
    public boolean      m_persistent;
    public Object 	m_msg;
    public boolean 	m_redelivery;
    public String 	m_queueName;

    /**
     * Base constructor: leaves the message object and queue name null, so getMessage and
     * getQueueName return null unless a later constructor step or caller fills them.
     */
    public DbQMsgData(long messageId, int messageSize,
	                     long expiration, int priority,
	                     boolean persistent,
			     boolean redelivery) {
	m_messageId = messageId;
  	m_messageSize = messageSize;
  	m_expiration = expiration;
  	m_priority = priority;
	m_persistent = persistent;
 	m_redelivery = redelivery;
    }

    /**
     * Sets the header fields through the base constructor, then attaches the message object and
     * queue name.
     */
    public DbQMsgData(long messageId, int messageSize,
	                     long expiration, int priority,
	                     boolean persistent, Object msg,
			     boolean redelivery, String queueName) {
	this(messageId, messageSize, expiration, priority, persistent, redelivery);
 	m_queueName = queueName;
	m_msg = msg;
    }

    // without a message object
    public DbQMsgData(long messageId, int messageSize,
	                     long expiration, int priority,
	                     boolean persistent,
			     boolean redelivery, String queueName) {
        // Delegates with a null message, so getMessage returns null while getQueueName returns the
        // given name.
        this(messageId, messageSize, expiration, priority, persistent, null, redelivery, queueName);
 	m_queueName = queueName;
    }

    // copies the header values of a stored queue message
    public DbQMsgData(PSEQMessage msg) {
        // Copies the six header values from the stored message. The queue name and message object
        // are not taken from it, so both stay null for records built this way.
        this(msg.getMessageId(),
	     msg.getMsgSize(),
	     msg.getExpiration(),
	     msg.getPriority(),
	     msg.getPersistent(),
	     msg.getRedelivery());
    }

    public long getMessageId() {
        return m_messageId;
    }

    public int getMessageSize() {
        return m_messageSize;
    }

    public long getExpiration() {
        return m_expiration;
    }

    public int getPriority() {
        return m_priority;
    }

    public boolean getPersistent() {
        return m_persistent;
    }

    public Object getMessage() {
	return m_msg;
    }

    public boolean getRedelivery() {
	return m_redelivery;
    }

    public String getQueueName() {
        return m_queueName;
    }
}
