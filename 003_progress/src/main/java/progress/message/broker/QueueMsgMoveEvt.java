/*
 * Records in the broker log that a message moved to another queue, carrying the new queue name,
 * the message's previous tracking id, a temporary-queue flag and the message itself. The log and
 * stream forms use the same body layout: tracking id, queue name as UTF, temp flag, then the
 * serialized message. The read methods consume the body in that same order and then point the
 * restored message at the new queue. Assigning a sequence number also stamps it on the message,
 * and recovery hands the event to RecoveryMgr.redoQueueMsgMove.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.msg.IMgram;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;

public class QueueMsgMoveEvt extends LogEvent
{
    private String m_newQueueName;
    private IMgram m_msg;
    private long   m_oldTracking;
    private boolean m_isTemp = false;
    /**
     * Layout version this instance was read as; only the V5_1 layout carries the temp flag, while
     * type() always reports V5_1 for writing.
     */
    private short m_eventType = QUEUE_MSG_MOVE_TYPE_V5_1;
    
    QueueMsgMoveEvt(String queue, IMgram msg, long oldTracking, boolean isTempQueue)
    {
        m_newQueueName = queue;
        m_msg = msg;
        // A null message is tolerated here, but the size methods, the writers and setSeqNo all
        // dereference m_msg, so it must be set before any of them runs.
        if (m_msg!=null)
        {
            setReplicateOnly(msg.isNonPersistentReplicated());
        }
        m_oldTracking = oldTracking;
        m_isTemp = isTempQueue;
    }
    
    /**
     * Used when reading an event back; the fields are then filled by readBodyFromStream or
     * readBodyFromLog.
     */
    QueueMsgMoveEvt(short type)
    {
        m_eventType = type;
    }
    public short type()
    {
        return QUEUE_MSG_MOVE_TYPE_V5_1;
    }

    public String getNewQueueName()
    {
        return m_newQueueName;
    }

    public IMgram getMessage()
    {
        return m_msg;
    }

    /**
     * get the old tracking Id
     * @return tracking id of the event
     */
    public long getOldTracking()
    {
        return m_oldTracking;
    }
    public boolean isNewTempQueue()
    {
        return m_isTemp;
    }

    public void setSeqNo(long seqno)
    {
        super.setSeqNo( seqno );
        // also record the seqno on the moved message
        m_msg.setGuarenteed(seqno );
    }
    protected void onFlush()
    {
    }

    //*********************************************************************
    // Implementation of the following overidden methods is required for
    // both the stream length and the serialized length:
    //
    // private int preMgramSize() - size of object serialization minus size of
    //                              the msg
    //
    // public int memSizeBody()
    // public int streamSizeBody()
    // public int serializedSizeBody()
    public int memSizeBody()
    {
        // In-memory estimate: a fixed 16, plus two bytes per queue-name character, plus the
        // message's serialized length; a 5-character queue name adds 10.
        return
        16                              // size of alignemnet
            + ((int) (m_newQueueName.length() << 1))
                                        // size of queue name
            + m_msg.serializedLength();   // size of message 
    }

    public int streamSizeBody()
    {
        return
            preMgramSize()
            + m_msg.networkLength();      // size of raw message 
    }

    public int serializedSizeBody()
    {
        return
            preMgramSize()
            + m_msg.serializedLength();   // size of raw message 
    }

    /**
     * Bytes written by writePreMgram: 9 covers the 8-byte tracking long and the 1-byte temp flag,
     * plus the UTF bytes of the queue name, so a name that encodes to 12 bytes gives 21.
     */
    private int preMgramSize()
    {
        byte[] utfqname = null;
        try
        {
            utfqname = StringUtil.stringToUTF( m_newQueueName );
        }
        catch(UTFDataFormatException e)
        {
            if( DEBUG )
            {
                int severity = 2;
                BrokerComponent.getComponentContext().logMessage( e, severity );
            }
        }
		return 9 + utfqname.length; 
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, progress.message.broker.ELogEventTooLong
    {
        // The whole body size is checked before anything is written, so an oversized event throws
        // without leaving a partial body in the log.
        if (maxbytes < serializedSizeBody()) {
            throw new ELogEventTooLong(this);
        }

        writePreMgram(out);
        // Log copies are serialized with TTL conversion off, unlike writeBodyToStream, which
        // passes the caller's flag.
        MgramSerializer.getMgramSerializer().serialize(out, m_msg, false);
    }
    private void writePreMgram(OutputStream os)
    throws IOException
    {
        byte[] utfqname = StringUtil.stringToUTF(m_newQueueName);
        StreamUtil.writeLong(m_oldTracking,os);
        os.write(utfqname,0,utfqname.length);
        StreamUtil.writeBoolean(m_isTemp,os);
    }
    
    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        writePreMgram(os);
        MgramSerializer.getMgramSerializer().serialize(os, m_msg, tteTTLConvert);
    }
    
	private void readPreMgram(InputStream in)
	throws IOException
	{
        // Fields must be read in exactly the order writePreMgram writes them.
        m_oldTracking = StreamUtil.readLong(in);
	    m_newQueueName = StreamUtil.readUTF(in);
        // Older layouts have no temp flag, so it defaults to false.
        if (m_eventType == QUEUE_MSG_MOVE_TYPE_V5_1)
        {
            m_isTemp = StreamUtil.readBoolean(in);
	    }
        else
        {
            m_isTemp = false;
        }
	}
    
	protected void readBodyFromStream(InputStream in, boolean convertTTL) 
        throws IOException, EMgramFormatError
	{
        readPreMgram(in);    
		m_msg = MgramSerializer.getMgramSerializer().unserialize(in, convertTTL);	  
        // Points the restored message at the queue it was moved to, so recovery finds it on the
        // new queue.
        m_msg.getBrokerHandle().setLocalQueueName(m_newQueueName);
	}

    /**
     * load an event from  a log stream
     * @param in the stream we are to restore ourselves from
     * @throws IOException , EMgramFormatError
     */
    protected void readBodyFromLog( InputStream in )
    throws IOException, EMgramFormatError
    {
        readPreMgram( in );
        m_msg = MgramSerializer.getMgramSerializer().unserialize(in);    
        m_msg.getBrokerHandle().setLocalQueueName(m_newQueueName);
    }
    
    public void redo(RecoveryMgr rm)
    {
        rm.redoQueueMsgMove(this);
    }
    public String toString()
    {
        return super.toString() + "QueueMsgMove "
            + getSeqNo() + " " + m_newQueueName + " oldtrk= " +m_oldTracking;
    }
}
