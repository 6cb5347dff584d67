/*
 * Log event recording that a transaction reached precommit. It holds the transaction id, its ack
 * pool, a persistence type, a request id and a chained flag. The five-argument constructor builds
 * an event to be logged. The short-type constructor builds an empty event that readBodyFromStream
 * fills, choosing which fields to read by the type it was given. writeBodyToLog and
 * writeBodyToStream both go through writeData, so both produce the layout that serializedSizeBody
 * measures, and redo hands the event to the recovery manager during replay.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

public class TxnPrecommitEvt
    extends LogEvent
{

    private int m_tid;
    private TxnAckPool m_acks;
    private byte m_persistenceType;
    private long m_requestId;
    private boolean m_chained;
    /**
     * Starts as the V6_0 type for events built for writing; only the reading constructor replaces
     * it, and only readBodyFromStream consults it.
     */
    private short m_eventType = TXN_PRECOMMIT_TYPE_V6_0;

    TxnPrecommitEvt(int tid,
                    TxnAckPool acks,
                    byte persistenceType,
                    long requestId,
                    boolean chained)
    {
        m_tid = tid;
        m_acks = acks;
        m_persistenceType = persistenceType;
        m_requestId = requestId;
        m_chained = chained;
    }

    TxnPrecommitEvt(short type)
    {
        m_eventType = type;
    }

    int getTid()
    {
        return m_tid;
    }

    TxnAckPool getTxnAckPool()
    {
        return m_acks;
    }

    byte getPersistenceType()
    {
        return m_persistenceType;
    }
    
    long getRequestId()
    {
        return m_requestId;
    }
    
    boolean getChained()
    {
        return m_chained;
    }
    
    /**
     * Returns the V6_0 type whatever m_eventType holds.
     */
    public short type()
    {
        return TXN_PRECOMMIT_TYPE_V6_0;
    }

    protected int memSizeBody()
    {
        /* int for tid, byte for persistence type, long (8 bytes) for requestId, boolean(byte) for chained */
        int size = 4 + 1 + 8 + 1;
        // An ack pool adds 4 bytes plus the pool's own memory size on top of the fixed 14 bytes.
        if (m_acks != null)
        {
            size += 4 + m_acks.getMemorySize();
        }
        return size;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected int serializedSizeBody()
    {
        /* int for tid, byte for persistence type, long(8 bytes), and boolean(byte) */
        int size = 4 + 1 + 8 + 1;
        // A missing pool still costs 4 bytes because writeData writes a zero int in its place;
        // e.g. with no pool the body is 14 + 4 = 18 bytes.
        if (m_acks == null)
        {
            size += 4;
        }
        else
        {
            size += m_acks.getSerializedSize();
        }
        return size;
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, ELogEventTooLong
    {
        // Checks the whole body against the space left before writing anything, so an oversize
        // event throws ELogEventTooLong without writing any of the body.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeData(out);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        writeData(os);
    }


    private void writeData(OutputStream os) throws IOException
    {
        StreamUtil.writeInt(m_tid, os);
        // A zero int is written where the pool body would go; the order of fields here must match
        // what readBodyFromStream expects.
        if (m_acks == null)
        {
            StreamUtil.writeInt(0, os);
        }
        else
        {
            m_acks.writebody(os);
        }
        StreamUtil.writeByte(m_persistenceType, os);       

        StreamUtil.writeLong(m_requestId, os);
        
        StreamUtil.writeBoolean(m_chained, os);
    }

    // event types 12 and 36 carry no ack pool; only 82 and 97 carry requestId and chained
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
        throws IOException
    {
        m_tid = StreamUtil.readInt(in);
        if (m_eventType == TXN_PRECOMMIT_TYPE || m_eventType == GLB_TXN_PRECOMMIT_TYPE)
        {
            // The oldest layouts carry only the tid, so the persistence type is fixed at 2 and the
            // ack pool stays null.
            m_persistenceType = 2;
        }
        else
        {
            m_acks = new TxnAckPool(m_tid);
            m_acks.readBody(in);
            m_persistenceType = StreamUtil.readByte(in);
            
            if (m_eventType == TXN_PRECOMMIT_TYPE_V6_0 || m_eventType == GLB_TXN_PRECOMMIT_TYPE_V6_0)
            {
                m_requestId = StreamUtil.readLong(in);
                m_chained = StreamUtil.readBoolean(in);
            }
            else
            {
                // Other non-V6_0 layouts have an ack pool and persistence byte but no request id
                // or chained flag, so those take defaults.
                m_requestId = 0;
                m_chained = false;
            }
        }
    }
    

    public void redo(RecoveryMgr rm)
    {
        rm.redoTxnPrecommit(this);
    }


    public String toString()
    {
        return super.toString() + "Txn " + m_tid + ", requestId " + m_requestId + ", chained " + m_chained + ": precommit";
    }
}
