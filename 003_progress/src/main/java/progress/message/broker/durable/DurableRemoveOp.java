package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.ClientAckEvt;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.IReplicateableSaverOp;
import progress.message.broker.LogEvent;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.broker.Config;

/**
 * A Durable Operation Class object that attempts to remove a message
 * with the provided JMS Message ID with the Durable Store.
 */
public class DurableRemoveOp implements IDurableOperation, IReplicateableSaverOp
{
    /**
     * The Reply Queue that will handle the reply
     */
    private IDurableReplyQueue m_replyQueue;

    /**
     * The JMS messagID for the message that we are looking for
     */
    private String m_jmsID;

    /**
     * The Unique id of the client
     */
    private long m_clientId;

    /**
     * The delete count
     */
    private int m_deleteCount;

    /**
     * The size of the message that has to be deleted
     */
    private int m_size;

    /**
     * The result code for this operation
     */
    private DurableRemoveReplyOp m_result;

    /**
     * The messageId for this message. This is relevant when the
     * message was generated from a replication chunk
     */
    private long m_messageId = -1;

    /**
     * Indicate if this message was replicated.
     */
    private boolean m_isReplicated = false;

    /**
     * The current version
     */
    private static final byte CURRENT_VERSION = 0;

    /**
     * The default constructor
     */
    public DurableRemoveOp()
    {
    }

    /**
     * Create a DurableRemoveOp with the given replyqueue, cliendId, and
     * JMSMessageID
     *
     * @param queue The Replyqueue
     * @param clientId The cliendId
     * @param JMSMessageID The JMSMessageID
     * 
     */
    public DurableRemoveOp( IDurableReplyQueue queue, long clientId,
			    String JMSMessageID )
    {
        m_replyQueue = queue;
        m_jmsID = JMSMessageID;
	m_clientId = clientId;
    }

    /**
     * Create a DurableRemoveOp with the given replyqueue and Mgram
     *
     * @param queue The Replyqueue
     * @param mg The Mgram
     * 
     */
    public DurableRemoveOp( IDurableReplyQueue queue, IMgram mg ) 
    {
        m_replyQueue = queue;
        IOperationHandle iopHandle = mg.getOperationHandle(  );

        // Type 10 must match getMgram and getType.
        if ( iopHandle.getOperationType(  ) != 10 )
        {
            throw new EAssertFailure( "Invalid Operation type!" );
        }

        try
        {
            DataInput dinput = mg.getPayloadInputStreamHandle(  );
            // Payload written by getMgram: a version byte (skipped), the JMS ID, then the client
            // id.
            dinput.readByte(  );
            m_jmsID = dinput.readUTF(  );
	    m_clientId = dinput.readLong();
        }
        catch ( IOException e )
        {
        }
    }

    /**
     * Perform the operation.
     * @param db The Broker Database object
     */
    public void doit( BrokerDatabase db ) throws IOException
    {
        int delCount = 0;
	BrokerDatabase.MgramInfo messageInfo = null;
	IClientContext cc = null;
        // A replicated op already carries the message id and size from readFromStream. It deletes
        // directly, with no client check and no result.
        if ( !m_isReplicated )
        {
            try
            {
                cc = AgentRegistrar.getAgentRegistrar(  ).getClient( m_clientId );
                // Deletion happens only for a client that is disconnected and not still
                // disconnecting. Otherwise the reply carries error code 2.
                if ( cc.isDisconnected(  ) && !cc.isDisconnecting(  ) )
                {
		    // If no message matches, m_deleteCount stays 0 and the reply reports not found.
		    messageInfo = db.getMgramInfoFromJMSMessageIDtx( m_jmsID );
		    if ( messageInfo != null )
		    {
			m_messageId = messageInfo.m_messageId;
			m_size = messageInfo.m_size;
			m_deleteCount = db.delMsg( m_clientId, m_messageId,
						   m_size );
		    }
		}
                else
                {
                    m_result = new DurableRemoveReplyOp( false );
                    m_result.setErrorCode( EDurableOperationException.SUBSCRIBER_ACTIVE );
                    return;
                }
            }
            catch ( EClientNotRegistered e )
            {
                // A client id unknown to the registrar gets error code 4.
                m_result = new DurableRemoveReplyOp( false );
                m_result.setErrorCode( EDurableOperationException.SUBSCRIBER_NOT_FOUND );
                return;
            }
        
            if ( m_deleteCount > 0 )
                m_result = new DurableRemoveReplyOp( true );
            else
                m_result = new DurableRemoveReplyOp( false );
        }
        else
        {
            m_deleteCount = db.delMsg( m_clientId, m_messageId, m_size );
        }
    }

    /**
     * Generate an event identifying a durable remove delete. Send the
     * reply to the reply queue.
     */
    public void postProcess() throws InterruptedException
    {
	// The ack event is logged and flushed before the reply is enqueued, and only when a message
	// was actually deleted.
	if ( m_deleteCount > 0 )
	{
	    // Post a log event to indicate that we are deleting the message
            LogEvent replyEvt = new ClientAckEvt( m_clientId, m_messageId, 
						  null, false );
	    AgentRegistrar.getAgentRegistrar().getLogManager().addEvent( replyEvt, true );
            AgentRegistrar.getAgentRegistrar().getLogManager().waitForFlush( replyEvt );
	}
        // Send the reply
	m_replyQueue.enqueue( m_result );
    }

    /**
     * Create a Durable Remove Message
     *
     * @param jmsID the jms id of the message to remove
     * @return the message created from the request
     */
    public static IMgram getMgram(String jmsID, long clientId)
    {
        // Payload layout: version byte, JMS ID, client id, as read by the Mgram constructor. On
        // IOException the error is logged and the mgram is returned as is.
        IMgram result =
            MgramFactory.getMgramFactory().buildOperationMgram( 10 );

        try
        {
            DataOutput doutput = result.getPayloadOutputStreamHandle();
            doutput.writeByte( CURRENT_VERSION );
            doutput.writeUTF( jmsID );
	    doutput.writeLong( clientId );
        }
        catch ( IOException e )
        {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }

        return result;
    }

    /**
     * Whether or not this message can be replicated.
     *
     * @return true if message is replicateable, false otherwise.
     */
    public boolean isReplicateable()
    {
	return true;
    }

    /**
     * Whether or not to post this message for replication after doit
     * processing.
     *
     * @return true if message should be posted for replication, false
     * otherwise.
     */
    public boolean replicatePostDoit()
    {
	// Posting after doit means the replica receives the message id and size that doit looked up.
	return true;
    }

    /**
     * Get the operation message type.
     *
     * @return the type of the operation message.
     */
    public byte getType()
    {
	return 10;
    }

    /**
     * Get the operation message length - on the wire.
     *
     * @return the length of the operation message (on the wire).
     */
    public int length()
    {
        // Sums 1 version byte, the ID's character count, 8 for the client id, 8 for the message id
        // and 4 for the size. A 10-character ID gives 31.
        return 1
            + ( m_jmsID != null ? m_jmsID.length() : 0 )
	    + 8
	    + 8
	    + 4 ;
    }

    /**
     * Get the operation message memory needs in bytes. This includes
     * memory for all objects that are referenced by this operation
     * message.
     *
     * @return the size of this object - including objects contained inside
     * this object - e.g. messages, etc.
     */
    public int memsize()
    {
        // A 10-character ID gives 8+10+8+4+4+8+1+4 = 47.
        return 8 +
            ( m_jmsID != null ? m_jmsID.length() : 0 ) +
	    8 +
	    4 +
	    4 +
	    8 +
	    1 +
	    4;
    }

    /**
     * Write to the stream.
     *
     * @param os the stream to write to.
     * @exception IOException thrown by the stream.
     */
    public void writeToStream(OutputStream os)
        throws java.io.IOException
    {
	// The order must match readFromStream. Unlike the mgram payload, this stream also carries the
	// message id and size.
	StreamUtil.writeByte( CURRENT_VERSION, os );
	StreamUtil.writeUTF( m_jmsID, os );
	StreamUtil.writeLong( m_clientId, os );
	StreamUtil.writeLong( m_messageId, os );
	StreamUtil.writeInt( m_size, os );
    }

    /**
     * Create an operation object from the stream.
     *
     * @param is the stream to read from.
     * @exception IOException thrown by the stream.
     */
    public void readFromStream(InputStream is)
        throws java.io.IOException
    {
	// The version byte is read but not examined
	StreamUtil.readByte(is);
	m_jmsID = StreamUtil.readUTF(is);
	m_clientId = StreamUtil.readLong(is);
	m_messageId = StreamUtil.readLong(is);
	m_size = StreamUtil.readInt(is);
	// Marks the op as replicated, so doit deletes without the client check.
	m_isReplicated = true;
    }

    /**
     * Get the tracking id.
     *
     * @return the tracking id of transaction.
     */
    public long getTracking()
    {
	// This is -1 until doit finds a message or readFromStream sets it.
	return m_messageId ;
    }
}
