/*
 * Log event recording that a transaction was prepared. It keeps the transaction id, an external
 * xid string, a time, the ack pool, a persistence type and a request id. writeBody serves both the
 * log and stream paths and writes, in order, the tid, time, UTF-encoded xid, ack pool or a zero
 * int, persistence byte and request id; serializedSizeBody measures that same layout. The
 * short-type constructor creates an empty event that readBodyFromStream fills according to the
 * given type, and redo passes the event to the recovery manager.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

public class TxnPrepareEvt
    extends LogEvent
{

    private int m_tid;
    private String m_userXid;
    private long m_time;
    private TxnAckPool m_txnAckPool;
    /**
     * Set only by the reading constructor; selects which fields readBodyFromStream expects after
     * the xid.
     */
    private short m_eventType;
    private byte m_persistenceType;
    private long m_requestId;
    /**
     * Fixed at the V6_0 type; readBodyFromStream tests it to decide whether a request id follows
     * the persistence byte.
     */
    private short m_type = TXN_PREPARE_TYPE_V6_0;

    TxnPrepareEvt(int tid,
                  String userXid,
                  long time,
                  TxnAckPool txnAckPool,
                  byte persistenceType, 
                  long requestId)
    {
        m_tid = tid;
        m_userXid = userXid;
        m_time = time;
        m_txnAckPool = txnAckPool;
        m_persistenceType = persistenceType;
        m_requestId = requestId;
    }

    TxnPrepareEvt(short type)
    {
        m_eventType = type;
    }

    int getTid()
    {
        return m_tid;
    }

    String getUserXid()
    {
        return m_userXid;
    }

    long getTime()
    {
        return m_time;
    }

    TxnAckPool getTxnAckPool()
    {
        return m_txnAckPool;
    }

    byte getPersistenceType()
    {
        return m_persistenceType;
    }

    public short type()
    {
        return TXN_PREPARE_TYPE_V6_0;
    }

    protected int memSizeBody()
    {
        // Counts each xid character as two bytes, and adds 4 bytes more when an ack pool is
        // present.
        int size = 4 + 1 + 4 + 8 + (m_userXid.length() << 1) + 8;
        if (m_txnAckPool != null)
        {
            size += 4 + m_txnAckPool.getMemorySize();
        }
        return size;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected int serializedSizeBody()
    {
        byte[] utfxid = null;
        try
        {
            // Encodes the xid the same way writeBody does, so the size uses the encoded byte
            // length rather than the character count.
            utfxid = StringUtil.stringToUTF(m_userXid);
        }
        catch (UTFDataFormatException e)
        {
            if (DEBUG)
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        // Fixed fields are tid 4, persistence 1, time 8 and request id 8; e.g. a 10-byte encoded
        // xid and no pool give 4 + 1 + 8 + 10 + 8 + 4 = 35 bytes.
        int size = 4 + 1 + 8 + utfxid.length + 8;
        if (m_txnAckPool == null)
        {
            size += 4;
        }
        else
        {
            size += m_txnAckPool.getSerializedSize();
        }
        return size;
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, ELogEventTooLong
    {
        // Refuses to write when the measured body exceeds the space left, before any byte goes
        // out.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBody(out);
    }

    private void writeBody(OutputStream os) throws IOException
    {
        byte[] utfxid = StringUtil.stringToUTF(m_userXid);
        StreamUtil.writeInt(m_tid, os);
        StreamUtil.writeLong(m_time, os);
        // The encoded xid bytes are written directly and are read back by StreamUtil.readUTF.
        os.write(utfxid, 0, utfxid.length);
        if (m_txnAckPool == null)
        {
            StreamUtil.writeInt(0, os);
        }
        else
        {
            m_txnAckPool.writebody(os);
        }
        StreamUtil.writeByte(m_persistenceType, os);       
        StreamUtil.writeLong(m_requestId, os);
    }

    
    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        writeBody(os);
    }


    // event types 14 and 35 carry no ack pool
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
        throws IOException
    {
        m_tid = StreamUtil.readInt(in);
        m_time = StreamUtil.readLong(in);
        m_userXid = StreamUtil.readUTF(in);
        
        if (m_eventType == TXN_PREPARE_TYPE || m_eventType == GLB_TXN_PREPARE_TYPE)
        {
            // The oldest layouts stop after the xid, so persistence is fixed at 2 and no ack pool
            // is built.
            m_persistenceType = 2;
        }
        else
        {
            // The pool is created with the tid just read and then fills itself from the stream.
            m_txnAckPool = new TxnAckPool(m_tid);
            m_txnAckPool.readBody(in);
            m_persistenceType = StreamUtil.readByte(in);
            if(m_type == TXN_PREPARE_TYPE_V6_0 || m_type == GLB_TXN_PREPARE_TYPE_V6_0)
            {
                m_requestId = StreamUtil.readLong(in);
            }
            else
            {
                m_requestId = 0;
            }
        }
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoTxnPrepare(this);
    }


    public String toString()
    {
        return super.toString() + "Txn " + m_tid + ", requestId " + m_requestId + ": prepare";
    }
}
