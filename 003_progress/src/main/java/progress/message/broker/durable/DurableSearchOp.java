package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.MsgSaver;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;

/**
 * A Durable Operation Class object that attempts to get a message
 * with the provided JMS Message ID with the Durable Store.
 */
public class DurableSearchOp implements IDurableOperation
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
     * The cid of the client for the message to be retrieved
     */
    private long m_clientId;

    /**
     * The current version of this operation
     */
    private static final byte CURRENT_VERSION = 0;

    /**
     * Create a DurableSearchOp with the given replyqueue, cliendId, and
     * JMSMessageID
     *
     * @param queue The Replyqueue
     * @param clientId The cliendId
     * @param JMSMessageID The JMSMessageID
     * 
     */
    public DurableSearchOp( IDurableReplyQueue queue, long clientId,
			    String JMSMessageID )
    {
        m_replyQueue = queue;
        m_jmsID = JMSMessageID;
	m_clientId = clientId;
    }

    /**
     * Create a DurableSearchOp with the given replyqueue and Mgram
     *
     * @param queue The Replyqueue
     * @param mg The Mgram
     * 
     */
    public DurableSearchOp( IDurableReplyQueue queue, IMgram mg ) 
    {
        m_replyQueue = queue;
        IOperationHandle iopHandle = mg.getOperationHandle(  );

        // Type 4 must match getMgram.
        if ( iopHandle.getOperationType(  ) != 4 )
        {
            throw new EAssertFailure( "Invalid Operation type!" );
        }

        try
        {
            DataInput dinput = mg.getPayloadInputStreamHandle(  );
            // The version byte is skipped, followed by the JMS ID and the client id as written by
            // getMgram.
            dinput.readByte(  );
            m_jmsID = dinput.readUTF(  );
	    m_clientId = dinput.readLong();
        }
        catch ( IOException e )
        {
        }
    }

    /**
     * Perform the operation. This operation returns a Reply Operation.
     *
     * @param db The Broker Database object
     */
    public void doit( BrokerDatabase db ) throws IOException
    {
	DurableSearchReplyOp result;
	BrokerDatabase.ClientDeliveryInfo info;
	// The lookup uses both the JMS ID and the client id. No match yields a reply with no header
	// info and no error.
	info = db.getClientInfofromJMSMessageIDTx( m_jmsID, m_clientId );
	if ( info != null )
    	{
	    long cid = info.cid;
	    try
	    {
		IClientContext cc = ( IClientContext ) AgentRegistrar.
		    getAgentRegistrar().getClient( m_clientId );
		// The same rule as in DurableRemoveOp applies: only a disconnected client that is not
		// still disconnecting is served, otherwise error code 2.
		if ( cc.isDisconnected() && !cc.isDisconnecting() )
		{
		    IMgram mg = db.getMgramTx( info.messageid );
		    if ( mg != null )
		    {
			// The LBS wrapper is removed before the header values are copied from the mgram.
			mg = MsgSaver.removeLBSWrapper( mg );
			result = new DurableSearchReplyOp(
			    Config.BROKER_NAME );
			result.setReplyInformation( mg, cc.getId() );
		    }
		    else
		    {
			// If the message is missing from the store, the reply has no info and no error, which
			// reads as not found.
			result = new DurableSearchReplyOp(
			    Config.BROKER_NAME );
		    }		    
		}
		else
		{
		    result = new DurableSearchReplyOp(
			Config.BROKER_NAME );
		    result.setErrorCode( EDurableOperationException.SUBSCRIBER_ACTIVE );
		}
	    }
	    catch ( EClientNotRegistered e )
	    {
		result = new DurableSearchReplyOp(
		    Config.BROKER_NAME );
		result.setErrorCode( EDurableOperationException.SUBSCRIBER_NOT_FOUND );
	    }
	}
	else
	    result = new DurableSearchReplyOp( Config.BROKER_NAME );
	// The reply is enqueued here, so postProcess has nothing left to do.
	m_replyQueue.enqueue( result );
    }

    /**
     * Nothing to do; the reply is already enqueued by doit
     */
    public void postProcess()
    {
    }

    /**
     * Create the Durable Search Message
     *
     * @param jmsID the jms id of the message to search for
     * @return the message created from the request
     */
    public static IMgram getMgram(String jmsID, long clientId)
    {
        IMgram result=
            MgramFactory.getMgramFactory().
                buildOperationMgram(4);

        try
        {
            DataOutput doutput = result.getPayloadOutputStreamHandle();
            doutput.writeByte(CURRENT_VERSION);
            doutput.writeUTF(jmsID);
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
	// Search ops are never posted for replication.
	return false;
    }
}
