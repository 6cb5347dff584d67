/*
 * Log event recording that one client is removed from the registry. Its whole body is the client's
 * 8-byte id, written the same way to the log and to a stream. The no-argument constructor leaves
 * the id for readBodyFromStream to fill, and redo asks the recovery manager to unregister that id
 * during replay.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Log event unregistering the client identified by the
 * given id from the agent registry.
 */

class UnregisterEvt
    extends LogEvent
{

/**
 * The id of the client being unregistered.
 */

    private long m_id;


/**
 * The constructor
 */

    UnregisterEvt(long id)
    {
        m_id = id;
    }

    UnregisterEvt()
    {
    }

/**
 * The log event type
 */

    public short type()
    {
        return UNREGISTER_TYPE;
    }

    protected int memSizeBody()
    {
        return 8;
    }


    public boolean usesClientRegistry()
    {
        return true;
    }

    
    public long getClientID()
    {
        return m_id;
    }


    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }


    protected int serializedSizeBody()
    {
        return 8;
    }


    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, ELogEventTooLong
    {
        // Throws before writing when fewer than 8 bytes remain.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        StreamUtil.writeLong(m_id, out);
    }


    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_id, os);
    }

 
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
        throws IOException
    {
        m_id = StreamUtil.readLong(in);

    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoUnregister(m_id);
    }
    

    public String toString()
    {
        return super.toString() + "Unregister id: " + m_id;
    }
}
