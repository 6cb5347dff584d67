/*
 * Logs that a queue message was republished to a topic by wrapping the resulting
 * guaranteed-message event together with the old tracking id of the queue message. The body is the
 * 8-byte tracking id followed by the nested GuarMsgEvt in its own complete log or stream form.
 * Reading goes through LogEvent's generic readers, and the result is accepted only if it is a
 * GuarMsgEvt. Sequence numbers given to this event are passed on to the nested event, and recovery
 * routes it to RecoveryMgr.redoQueueMsgMoveToTopic.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

public class QueueMsgMoveToTopicEvt extends LogEvent
{
    private long      m_oldTracking;
    /**
     * Nested event written inside this one's body; setSeqNo, the size methods, the writers and
     * toString all require it to be set.
     */
    private GuarMsgEvt    m_newGuarEvt;
    private short m_eventType = QUEUE_MSG_MOVE_TO_TOPIC_TYPE_V7_0;
    
    QueueMsgMoveToTopicEvt(GuarMsgEvt newGuarEvt, long oldTracking)
    {
        m_newGuarEvt = newGuarEvt;
        if (m_newGuarEvt != null)
        {
            setReplicateOnly(m_newGuarEvt.isReplicateOnly());
        }
        m_oldTracking = oldTracking;
    }    
    
    QueueMsgMoveToTopicEvt(short type)
    {
        m_eventType = type;
    }
    
    public short type()
    {
        return QUEUE_MSG_MOVE_TO_TOPIC_TYPE_V7_0;
    }

    public long getOldTracking()
    {
        return m_oldTracking;
    }
    
    public GuarMsgEvt getNewGuarEvt()
    {
        return m_newGuarEvt;
    }
    
    public void setSeqNo(long seqno)
    {
        super.setSeqNo( seqno );
        // set the seqno in the GuarMsgEvt 
        m_newGuarEvt.setSeqNo(seqno );
    }
    //*********************************************************************
    // Implementation of the following overidden methods is required for
    // both the stream length and the serialized length:
    //
    // private int baseSize() - size of object serialization minus size of
    //                              the Guar event
    //
    // public int memSizeBody()
    // public int streamSizeBody()
    // public int serializedSizeBody()
    public int memSizeBody()
    {
        // Adds a fixed six bytes on top of the tracking id and the nested event's own memory size.
        return
            + baseSize()
            + 4 + 2
            + m_newGuarEvt.memsize();   // size of the guaranteed event
    }

    public int streamSizeBody()
    {
        return
            baseSize()
            + m_newGuarEvt.streamLength();
    }

    public int serializedSizeBody()
    {
        return
            baseSize()
            + m_newGuarEvt.serializedLength();
    }

    private int baseSize()
    {
        return
            + 8;                    // old tracking id
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, ELogEventTooLong
    {
        // Only the fixed prefix is checked here; the nested event checks its own size against the
        // remaining budget.
        if (maxbytes < baseSize()) {
            throw new ELogEventTooLong(this);
        }

        writePreGuarEvt(out);
        // Budget left for the nested event: a maxbytes of 100 leaves 92 after the 8-byte tracking
        // id.
        maxbytes -= (long) baseSize();
        m_newGuarEvt.write2log(out,maxbytes);
    }
    private void writePreGuarEvt(OutputStream os)
    throws IOException
    {
        StreamUtil.writeLong(m_oldTracking,os);
    }
    
    protected void writeBodyToStream(OutputStream os,boolean convertTTL) throws IOException
    {
        writePreGuarEvt(os);
        m_newGuarEvt.writeToStream(os, convertTTL);
    }
    
	private void readPreGuarEvt(InputStream in)
	throws IOException
	{
        m_oldTracking = StreamUtil.readLong(in);
	}
    
	protected void readBodyFromStream(InputStream in, boolean convertTTL) 
        throws IOException, EMgramFormatError
	{
        readPreGuarEvt(in);    
        // Reads a whole nested event, including its own header, so its stored type decides which
        // class is built.
        LogEvent evt = (LogEvent) LogEvent.readFromStream(in, convertTTL);
        try
        {
            m_newGuarEvt = (GuarMsgEvt)evt;
        }
        catch(ClassCastException e)
        {
            // A nested event of any other class is reported by its type number rather than as a
            // cast failure.
            throw new EUnknownLogEventType(evt.type()+"");
        }
	}

    /**
     * load an event from  a log stream
     * @param in the stream we are to restore ourselves from
     * @throws IOException , EMgramFormatError
     */
    protected void readBodyFromLog( InputStream in )
    throws IOException, EMgramFormatError
    {
        readPreGuarEvt( in );
        LogEvent evt = LogEvent.readFromLog(in);
        
        try
        {
            m_newGuarEvt = (GuarMsgEvt)evt;
        }
        catch(ClassCastException e)
        {
            throw new EUnknownLogEventType(evt.type()+"");
        }
    }
    
    public void redo(RecoveryMgr rm)
    {
        rm.redoQueueMsgMoveToTopic(this);
    }
    public String toString()
    {
        // Needs both the nested event and its message to be present.
        return super.toString() + "QueueMsgMoveToTopic "
            + getSeqNo() + " " 
            + m_newGuarEvt.getMessage().getSubject()
            + " oldtrk= " + m_oldTracking;
    }
}
