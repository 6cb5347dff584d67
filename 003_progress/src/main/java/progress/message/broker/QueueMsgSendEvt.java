/*
 * Logs the handoff of a queue message to a receiving client and, when deliverOnFlush is set,
 * attempts the delivery once the entry is flushed. Only the tracking id, receiver id and
 * temp-queue flag are written. The message and client context are held in memory only, and after a
 * read the client is looked up again by id through AgentRegistrar. Recovery replays the event from
 * the tracking id and receiver id alone.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.util.StreamUtil;
import progress.message.zclient.Label;

public class QueueMsgSendEvt extends LogEvent
{
	/**
	 * One Label shared by every instance and passed on each delivery call.
	 */
	private static Label s_label = new Label();
	private short m_eventType = QUEUE_MSG_SEND_TYPE_V5_1;

	private long    m_msgTracking;
    
    private long    m_receiverId;
    private IMgram  m_msg;
    
    private IClientContext m_receiver;
    private boolean m_isTempQueue;

    /**
     * When false, onFlush does not deliver, so delivery happens only if deliverMsg is called
     * directly.
     */
    private boolean m_deliverOnFlush = true;

    public QueueMsgSendEvt(IClientContext cc,
                           long tracking,
                           IMgram msg,
                           boolean isTempQueue,
                           boolean deliverOnFlush)
    {
        m_receiver = cc;
        // Both cc and msg must be non-null; the receiver id is captured here so it can be logged
        // without the context.
        m_receiverId = cc.getId();
        m_msgTracking = tracking;
        m_msg = msg;
        m_isTempQueue = isTempQueue;
        m_deliverOnFlush = deliverOnFlush;
        setReplicateOnly(msg.isNonPersistentReplicated());
        if( DEBUG )
        {
            debug( "Constructor; tracking= " + tracking );
        }
    }
    
	public QueueMsgSendEvt(short eventType)
	{
		m_eventType = eventType;
	}
    
    public short type()
	{
		return QUEUE_MSG_SEND_TYPE_V5_1;
	}

	IClientContext getReceiver()
	{
		return m_receiver;
	}

    long getReceiverId()
    {
        return m_receiverId;
    }
    
	long getTracking()
	{
		return m_msgTracking;
	}
    
	protected void onFlush()
	{
        if( DEBUG )
        {
            debug("onFlush starting " );
        }
        if (m_deliverOnFlush)
        {
            deliverMsg();
        }
	}

    protected void deliverMsg()
    {
        // try to deliver this queue message
		int result = m_receiver.xOnceQSendFromLog( m_msg, s_label );

        if( DEBUG )
        {
            debug( "ClientContext.send() returned " + result );
        }
        // ACCEPTED and DISCARDED both end the attempt; any other result makes the receiver restore
        // its unsent queue messages.
        switch( result )
        {
            case IClientContext.ACCEPTED:
            case IClientContext.DISCARDED:
                break;
            default:
                //
                // send did not succeed -- restore the unsent queue messages
                //

                m_receiver.restoreUnsentQMsgs(false);
                break;
        }
        if( DEBUG )
        {
            debug("onFlush conpleted " );
        }
    }
	
	public int memSizeBody()
	{
		return 16;		// tracking + receiver id
	}

	protected int streamSizeBody()
	{
		return serializedSizeBody();
	}

	protected int serializedSizeBody()
	{
		return 17;		// tracking + receiver id + temp flag
	}

    protected void writeBodyToLog(OutputStream out, long maxbytes)
		throws IOException, ELogEventTooLong
    {
        if (maxbytes < serializedSizeBody()) {
            throw new ELogEventTooLong(this);
        }

        writeBody(out);
    }
    private void writeBody(OutputStream os)
    throws IOException
    {
        StreamUtil.writeLong(m_msgTracking, os);
        StreamUtil.writeLong(m_receiverId, os);
        StreamUtil.writeBoolean(m_isTempQueue, os);
    }
	protected void writeBodyToStream(OutputStream os,boolean convertTTL) throws IOException
	{
         writeBody(os);
    }

	protected void readBodyFromStream(InputStream in,boolean convertTTL) throws IOException
	{
		// order is important here...
        m_msgTracking = StreamUtil.readLong(in);
        m_receiverId = StreamUtil.readLong(in);
        // Only the V5_1 layout has the temp flag; older entries read as not temporary.
        if (m_eventType == QUEUE_MSG_SEND_TYPE_V5_1)
        {
            m_isTempQueue = StreamUtil.readBoolean(in);
        }
        else
        {
            m_isTempQueue = false;
        }
        AgentRegistrar reg =    AgentRegistrar.getAgentRegistrar();
        // A receiver id of 0, an absent registrar or an unregistered client leaves m_receiver
        // null.
        if (reg!=null && (m_receiverId!=0))
        {
           try{
           m_receiver = reg.getClient(m_receiverId);
           }
           catch(EClientNotRegistered e)
           {
               if( DEBUG )
               {
                   debug("Client not found " + m_receiverId);
               }
           }
        }
	}

	public void redo(RecoveryMgr rm)
	{
		// Replay needs only the two ids; neither the message nor the client context is used.
		rm.redoQueueMsgSend(m_msgTracking, m_receiverId);
	}

	public String toString()
	{
        return super.toString() + "QueueMsgSend " + m_msgTracking;
	}
}
