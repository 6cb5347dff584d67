package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.ClientSecurityContext;

/**
 * Log event recording a client connect. On recovery it is replayed through redoConnect.
 */
public class ConnectEvt extends LogEvent {
    /**
     * client id.
     */
    private long m_id               = 0;

    /**
     * inbound flag.
     */
    private boolean m_ib;

    /**
     * security context.
     */
    private ClientSecurityContext m_secctx;

    /**
     * constructor.
     * @param  id client id
     * @param  secctx security context
     * @param  ib inbound flag
     */
    public ConnectEvt(long id, ClientSecurityContext secctx, boolean ib)
    {
        m_id = id;
        m_ib = ib;
        m_secctx = secctx;
    }

    /**
     * Leaves m_secctx null. The size, write and toString methods need readBodyFromStream to have
     * run first.
     */
    ConnectEvt()
    {
    }

    /**
     * returns event type.
     * @return connect event type
     */
    public short type()
    {
        return CONNECT_TYPE;
    }

    /**
     * returns in-memory size of body.
     * @return in-memory size
     */
    protected int memSizeBody()
    {
        // 8 for the id, 1 for the inbound flag, the context length, plus 4. A context of length 20
        // gives 33.
        return (8 + 1 + m_secctx.length() + 4);
    }

    /**
     * returns size of event body when serialized into
     * the checkpointing log.
     */
    public int streamSizeBody()
    {
        // The checkpoint log size equals the serialized size, e.g. 29 bytes for a context of
        // length 20.
        return serializedSizeBody();
    }

    /**
     * returns true if event affects client registry.
     */
    public boolean usesClientRegistry()
    {
        return (true);
    }

    /**
     * returns client id associated with event.
     */
    public long getClientID()
    {
        return (m_id);
    }

    /**
     * returns size of event body when serialized.
     */
    public int serializedSizeBody()
    {
      // 9 bytes for long id and inbound boolean.
      // m_secctx.length() for the length of the security context
      return (9 + m_secctx.length());
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The size is checked before writing, so an oversized event puts no partial bytes into the
        // log.
        if(maxbytes < serializedSizeBody())
        {
            throw (new ELogEventTooLong(this));
        }

        writeBody(out);
    }

    private void writeBody(OutputStream os) throws IOException
    {
        // The write order of id, inbound flag, then context must match readBodyFromStream.
        StreamUtil.writeLong(m_id, os);
        StreamUtil.writeBoolean(m_ib, os);
        m_secctx.serialize(os);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
    	/* tteTTLConvert not relevant here */
        writeBody(os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
    	/* tteTTLConvert not relevant here */

        m_id = StreamUtil.readLong(in);
        m_ib = StreamUtil.readBoolean(in);
        m_secctx = ClientSecurityContext.unserialize(in);
    }

    public void redo(progress.message.broker.RecoveryMgr rm)
    {
        // Restores the client connect recorded by this event during recovery.
        rm.redoConnect(m_id, m_secctx, m_ib);
    }

    public String toString()
    {
        return (super.toString() +

                "Connect ft: " + m_secctx.isFaultTolerant() +
                " uid: " + m_secctx.getUid() +
                " appid: " + m_secctx.getAppid() +
                " id: " + m_id +

		" parent: " + m_secctx.getParentId());
    }
}
