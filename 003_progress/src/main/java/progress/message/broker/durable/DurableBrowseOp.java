/*
 * Serves a browse of one durable client's stored messages, carried as operation type 8 with a
 * version byte, client id, tracking number and reply limit. doit looks the client up. If the
 * client is disconnected and not disconnecting, doit reads up to m_maxReplies messages from the
 * database, starting at the tracking number. It enqueues one DurableBrowseReplyOp for each message
 * found, then an end reply if fewer messages than the limit were sent. An active or unknown client
 * instead gets a single end reply carrying an error code.
 */
package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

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

public class DurableBrowseOp implements IDurableOperation
{
    private IDurableReplyQueue m_replyQueue;
    private long m_clientId;
    private int m_maxReplies;    
    /**
     * -1 means start from the client's max delete message id, which doit resolves.
     */
    private long m_trkNum;
    
    private final static byte CURRENT_VERSION = 0x00;


    public DurableBrowseOp(IDurableReplyQueue queue, 
                           long clientId,
                           long trkNum, 
                           int maxReplies)
    {
        m_replyQueue = queue;
        m_clientId = clientId;
        m_maxReplies = maxReplies;
        m_trkNum = trkNum;
    }

    /**
     * Fields are read in the order getMgram writes them. After an IOException, the unread fields
     * keep their defaults.
     */
    public DurableBrowseOp(IDurableReplyQueue queue, IMgram mg)
    {
        m_replyQueue = queue;

        // Parse mgram into variables
        IOperationHandle iopHandle = 
            mg.getOperationHandle();

        if (iopHandle.getOperationType() != 8) 
            throw new progress.message.util.EAssertFailure("Invalid Operation type!");

        try
        {
            DataInput dinput = mg.getPayloadInputStreamHandle();
            // version byte
            dinput.readByte();
            m_clientId = dinput.readLong();
            m_trkNum = dinput.readLong();
            m_maxReplies= dinput.readInt();
        }
        catch (IOException e)
        {

        }

    }

    /* (non-Javadoc)
     * @see progress.message.broker.IOperation#doit(progress.message.broker.BrokerDatabase)
     */
    public void doit(BrokerDatabase db) throws IOException
    {
        try
        {
            IClientContext cc=
                AgentRegistrar.getAgentRegistrar().getClient(m_clientId);      
            
            // If no tracking number was given, start from the client's max delete message id.
            if (m_trkNum == -1) {
                // The resolved id replaces -1 in the field itself, so later runs of doit use the
                // resolved value.
                m_trkNum = AgentRegistrar
                           .getAgentRegistrar()
                           .getDeleteSubscriptionManager()
                           .getMaxDeleteMsgId(m_clientId);
            }
            
            // We are supposed to serve browsing only when client is disconnected
            if (cc.isDisconnected() &&
                    !cc.isDisconnecting()) {
                // Returns MgramInfo entries, whose messages are then fetched one at a time by
                // message id.
                Collection result = 
                    db.getMgramsFromPosTx(m_clientId,m_trkNum,-1,m_maxReplies);
                
                Iterator iter = result.iterator();
                int count = 0;
                while (iter.hasNext())
                {
                    BrokerDatabase.MgramInfo mi = (BrokerDatabase.MgramInfo)iter.next();
                    IMgram m = db.getMgramTx(mi.m_messageId);
                    // A message that can no longer be fetched is skipped and not counted.
                    if (m != null)
                    {
                        //Remove wrapper from this Mgram
                        m = MsgSaver.removeLBSWrapper(m);
                        // Each reply carries the message's id as its tracking number.
                        DurableBrowseReplyOp op = new DurableBrowseReplyOp(mi.m_messageId,Config.BROKER_NAME);
                        op.setReplyInformation(m,m_clientId);
                        m_replyQueue.enqueue(op);
                        count++;
                    }
                }

                //if no messages left, send an end message..
                if (count < m_maxReplies)
                {
                    // For example, with a limit of 10 and 3 messages found, 3 replies are sent and
                    // then this end reply. With exactly 10 sent, no end reply is enqueued here, so
                    // no reply from this call reports completion.
                    DurableBrowseReplyOp op = new DurableBrowseReplyOp(0,Config.BROKER_NAME);
                    op.setEnd();
                    m_replyQueue.enqueue(op);
                }
            }
            else
            {
                // The end flag is set together with the error, so this single reply reports
                // completion.
                DurableBrowseReplyOp result= new DurableBrowseReplyOp(0,Config.BROKER_NAME);
                result.setEnd();
                
                // 2: client is not disconnected
                result.setErrorCode(EDurableOperationException.SUBSCRIBER_ACTIVE);
                m_replyQueue.enqueue(result);
            }
        }
        catch (EClientNotRegistered e)
        {   
            // Same shape as the active-client reply, but with the not-found code.
            DurableBrowseReplyOp result= new DurableBrowseReplyOp(0,Config.BROKER_NAME);
            result.setEnd();
            
            // 4: client not found
            result.setErrorCode(EDurableOperationException.SUBSCRIBER_NOT_FOUND);
            m_replyQueue.enqueue(result);
        }

    }

    public void postProcess()
    {
        return;
    }

    public static IMgram getMgram(String jmsID,long clientId, long trkNum, int maxNum)
    {
        // Builds the type 8 request. The field order must match the mgram constructor. Write
        // failures are only logged.
        IMgram result = MgramFactory.getMgramFactory().buildOperationMgram(8);
        try
        {
            DataOutput doutput = result.getPayloadOutputStreamHandle();
            doutput.writeByte(CURRENT_VERSION);
            doutput.writeLong(clientId);
            doutput.writeLong(trkNum);
            doutput.writeInt(maxNum);
        }
        catch (IOException e)
        {
            BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
        }
        return result;
    }
    
    public boolean isReplicateable() 
    {
        return false;
    }
}
