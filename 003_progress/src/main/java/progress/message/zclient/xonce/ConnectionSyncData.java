package progress.message.zclient.xonce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.zclient.ClientSecurityContext;

/**
 * The state of one channel of a connection, as a reconnecting client and
 * the broker exchange it in a connection sync mgram to bring their views
 * of the channel together: its client id, connect state, whether delivery
 * was started, its acknowledge mode and (from the broker) the security
 * context the channel resumes with.
 * <p>
 * Wire form: flags byte, channel int, client id long, state int, delivery
 * started boolean, acknowledge mode short, then a boolean telling whether
 * a security context follows and the context itself.
 */
public class ConnectionSyncData
{
    /**
     * All fields are final and set once, in the constructor.
     */
    private final byte m_flags;
    private final int m_channel;
    private final long m_clientId;
    private final int m_state;
    private final boolean m_deliveryStarted;
    private final ClientSecurityContext m_csc;
    private final short m_ackMode;

    /**
     * @param flags            flags of the channel (the broker's, for a resumed channel)
     * @param channel          the channel number
     * @param clientId         the client id of the channel
     * @param state            its connect state (the Connection state values)
     * @param deliveryStarted  true if delivery was started on it
     * @param csc              the security context it resumes with (null if none)
     * @param ackMode          its acknowledge mode
     */
    public ConnectionSyncData(byte flags, int channel, long clientId, int state, boolean deliveryStarted,
                              ClientSecurityContext csc, short ackMode)
    {
        m_flags = flags;
        m_channel = channel;
        m_clientId = clientId;
        m_state = state;
        m_deliveryStarted = deliveryStarted;
        m_csc = csc;
        m_ackMode = ackMode;
    }

    public byte getFlags()
    {
        return m_flags;
    }

    public int getChannel()
    {
        return m_channel;
    }

    public long getClientId()
    {
        return m_clientId;
    }

    public int getState()
    {
        return m_state;
    }

    public boolean getDeliveryStarted()
    {
        return m_deliveryStarted;
    }

    public ClientSecurityContext getClientSecurityContext()
    {
        return m_csc;
    }

    public short getAckMode()
    {
        return m_ackMode;
    }

    /**
     * Field order must match readFromStream exactly. The fixed part is 1+4+8+4+1+2+1 = 21 bytes;
     * the context follows only when present. Note that ackMode goes before the context, unlike the
     * constructor order.
     */
    public void writeToStream(DataOutput out) throws IOException
    {
        out.writeByte(m_flags);
        out.writeInt(m_channel);
        out.writeLong(m_clientId);
        out.writeInt(m_state);
        out.writeBoolean(m_deliveryStarted);
        out.writeShort(m_ackMode);
        // Presence flag: the reader decides from it whether a context follows, so a null context
        // writes only false.
        out.writeBoolean(m_csc != null);
        if (m_csc != null)
            m_csc.serialize(out);
    }

    /**
     * Reads in the order writeToStream writes; a stream that ends early throws EOFException from
     * DataInput.
     */
    public static ConnectionSyncData readFromStream(DataInput in) throws IOException
    {
        byte flags = in.readByte();
        int channel = in.readInt();
        long clientId = in.readLong();
        int state = in.readInt();
        boolean deliveryStarted = in.readBoolean();
        short ackMode = in.readShort();
        // The context is read only when the presence flag is true; otherwise the channel resumes
        // with null.
        ClientSecurityContext csc = in.readBoolean() ? ClientSecurityContext.unserialize(in) : null;
        return new ConnectionSyncData(flags, channel, clientId, state, deliveryStarted, csc, ackMode);
    }

    public String toString()
    {
        return "ConnectionSyncData[channel=" + m_channel + ", clientId=" + m_clientId + ", state=" + m_state
            + ", deliveryStarted=" + m_deliveryStarted + ", ackMode=" + m_ackMode + ", flags=" + m_flags
            + (m_csc != null ? ", csc=" + m_csc : "") + "]";
    }
}
