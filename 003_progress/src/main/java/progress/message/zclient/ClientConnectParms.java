/*
 * Holds the client's half of the connect handshake: buffer size, fault tolerance reconnect
 * timeout, the socket id and sequence number of a session to resume, product data, flags and a
 * flow control monitor interval. serialize writes the version and four longs, then the groups
 * gated by m_version, and the unserialize overloads read them back in the same order and keep the
 * version they find. The broker side reads getVersion, supportsBrokerFcEvents and
 * getClientFCMonitorInterval to build its reply, so the version held here bounds what the reply
 * carries.
 */
package progress.message.zclient;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.util.VersionData;

/**
 * Session Layer Client-Broker Connect Handshake.
 *
 */
public final class ClientConnectParms
        implements IResumeCredentials, Cloneable {
    //--------------------------------------------------------------------------
    // Primitives.
    //--------------------------------------------------------------------------

    static final byte CURRENT_VERSION = 4;

    // Version.
    private short m_version = CURRENT_VERSION;

    // User-defined or default
    private long  m_clientTransactionBufferSize;

    // User-defined or default
    private long  m_faultTolerantReconnectTimeout;

    // User-defined
    private long  m_initialConnectTimeout;

    // SocketID associated with the session we are to resume.
    private long  m_resumeSocketId;

    // Sequence # associated with the session we are to resume.
    private long  m_clientResumeSeqNr;

    //--------------------------------------------------------------------------
    // Product Data Information -- version 2.
    //--------------------------------------------------------------------------

    // Client name.
    private String  m_name;

    // Major
    private short   m_majorVersion;

    // Minor
    private byte    m_minorVersion;

    // Point
    private byte    m_pointVersion;

    // Build number.
    private int     m_buildNumber;

    //--------------------------------------------------------------------------
    // Flags - version 3
    //--------------------------------------------------------------------------
    private short m_flags;

    //--------------------------------------------------------------------------
    // Flags - version 3
    //--------------------------------------------------------------------------
    public static final short BROKER_FC_EVENTS_MASK = 0X1;

    //--------------------------------------------------------------------------
    // client fc monitor interval - version 4
    //--------------------------------------------------------------------------
    private int m_clientFCMonitorInterval = -999; // this will be overwriten in derserialize method

    /**
     * Used by the unserialize overloads; m_version starts at CURRENT_VERSION and the monitor
     * interval at -999 until the stream overwrites them.
     */
    public ClientConnectParms() {

    }

    /**
     * Product data is fixed and flow control event support is always advertised. An interval of -1
     * is passed through unchanged, and the broker side replaces it with its default.
     */
    public ClientConnectParms(
            long clientTransactionBufferSize,
            long  faultTolerantReconnectTimeout,
            long  resumeSocketId,
            long  clientResumeSeqNr,
        int clientFCMonitorInterval) {

        m_clientTransactionBufferSize = clientTransactionBufferSize;

        m_faultTolerantReconnectTimeout = faultTolerantReconnectTimeout;

        m_resumeSocketId = resumeSocketId;
        m_clientResumeSeqNr = clientResumeSeqNr;

        m_name = "SonicMQ/Java";
        m_majorVersion = 14;
        m_minorVersion = 1;
        m_pointVersion = 0;
        m_buildNumber = 51;

        m_flags |= BROKER_FC_EVENTS_MASK;

        m_clientFCMonitorInterval = clientFCMonitorInterval;
    }

    public long getClientTransactionBufferSize() {
        return m_clientTransactionBufferSize;
    }

    public long getFaultTolerantReconnectTimeout() {
        return m_faultTolerantReconnectTimeout;
    }

    /**
     * serialize does not write this value and unserialize does not read it, so only the setter
     * changes it and it stays local to this side.
     */
    public long getInitialConnectTimeout() {
        return m_initialConnectTimeout;
    }

    /**
     * Part of IResumeCredentials; the value comes from the constructor, the setter or the stream.
     */
    @Override
    public long getResumeSocketId() {
        return m_resumeSocketId;
    }

    @Override
    public long getClientResumeSeqNr() {
        return m_clientResumeSeqNr;
    }

    public void setClientTransactionBufferSize(long clientTransactionBufferSize) {
        m_clientTransactionBufferSize = clientTransactionBufferSize;
    }

    public void setFaultTolerantReconnectTimeout(
            long faultTolerantReconnectTimeout) {
        m_faultTolerantReconnectTimeout = faultTolerantReconnectTimeout;
    }

    public void setInitialConnectTimeout(long initialConnectTimeout) {
        m_initialConnectTimeout = initialConnectTimeout;
    }

    public void setResumeSocketId(long resumeSocketId) {
        m_resumeSocketId = resumeSocketId;
    }

    public void setClientResumeSeqNr(long clientResumeSeqNr) {
        m_clientResumeSeqNr = clientResumeSeqNr;
    }

    public short getVersion() {
        return m_version;
    }

    /**
     * Lowering the version drops trailing groups from serialize. At 2 the flags and the interval
     * are left out, so the parsed copy has flags 0, reports no flow control event support and
     * keeps -999 as its interval.
     */
    public void setVersion(short version) {
        m_version = version;
    }

    public boolean supportsBrokerFcEvents() {
        return (m_flags & BROKER_FC_EVENTS_MASK) > 0;
    }

    public int getClientFCMonitorInterval() {
        return m_clientFCMonitorInterval;
    }

    public void setClientFCMonitorInterval(int seconds) {
        m_clientFCMonitorInterval = seconds;
    }

    public static ClientConnectParms unserialize(DataInput in)
    throws IOException {
        ClientConnectParms parms = new ClientConnectParms();

        // The version read is kept, so serializing the parsed object writes the same layout back
        // and the broker can cap its reply to it.
        parms.m_version = in.readShort();

        parms.m_clientTransactionBufferSize = in.readLong();
        parms.m_faultTolerantReconnectTimeout = in.readLong();
        parms.m_resumeSocketId = in.readLong();
        parms.m_clientResumeSeqNr = in.readLong();

        // Each group is read only when the stream's version includes it; otherwise the field keeps
        // its default from the no-arg constructor.
        if( parms.m_version >= 2) {
        parms.m_name = in.readUTF();

        parms.m_majorVersion = in.readShort();
        parms.m_minorVersion = in.readByte();
        parms.m_pointVersion = in.readByte();
        parms.m_buildNumber = in.readInt();
        }

        if( parms.m_version >= 3)
        parms.m_flags = in.readShort();

        if( parms.m_version >= 4)
        parms.m_clientFCMonitorInterval = in.readInt();

        return parms;
    }

    /**
     * The write order here must match both unserialize overloads, because a field written out of
     * step shifts every later one.
     */
    public void serialize(OutputStream os) throws IOException {
        StreamUtil.writeShort(m_version, os);

        StreamUtil.writeLong(m_clientTransactionBufferSize, os);
        StreamUtil.writeLong(m_faultTolerantReconnectTimeout, os);
        StreamUtil.writeLong(m_resumeSocketId, os);
        StreamUtil.writeLong(m_clientResumeSeqNr, os);

        if (m_version >= 2) {
            // A null name is written as the empty string, so a reader gets "" rather than null.
            if (m_name == null)
                StreamUtil.writeUTF("", os);
            else
                StreamUtil.writeUTF(m_name, os);

            StreamUtil.writeShort(m_majorVersion, os);
            StreamUtil.writeByte(m_minorVersion, os);
            StreamUtil.writeByte(m_pointVersion, os);
            StreamUtil.writeInt(m_buildNumber, os);
        }

        if (m_version >= 3)
            StreamUtil.writeShort(m_flags, os);

        if (m_version >= 4)
            StreamUtil.writeInt(m_clientFCMonitorInterval, os);

    }

    /**
     * Same layout as the DataInput overload, read through StreamUtil; both must stay in step with
     * serialize.
     */
    public static ClientConnectParms unserialize(InputStream in)
            throws IOException {
        ClientConnectParms parms = new ClientConnectParms();

        parms.m_version = StreamUtil.readShort(in);
        parms.m_clientTransactionBufferSize = StreamUtil.readLong(in);
        parms.m_faultTolerantReconnectTimeout = StreamUtil.readLong(in);
        parms.m_resumeSocketId = StreamUtil.readLong(in);
        parms.m_clientResumeSeqNr = StreamUtil.readLong(in);

        if (parms.m_version >= 2) {
            parms.m_name = StreamUtil.readUTF(in);

            parms.m_majorVersion = StreamUtil.readShort(in);
            parms.m_minorVersion = StreamUtil.readByte(in);
            parms.m_pointVersion = StreamUtil.readByte(in);
            parms.m_buildNumber = StreamUtil.readInt(in);
        }

        if( parms.m_version >= 3)
            parms.m_flags = StreamUtil.readShort(in);

        if( parms.m_version >= 4)
            parms.m_clientFCMonitorInterval = StreamUtil.readInt(in);

        return parms;
    }

    /**
     * Adds 42 fixed bytes, the UTF length of the name or of "", 10 for product data and flags, and
     * 4 for the interval, whatever m_version holds.
     */
    public int length() {
        // version + clientBufferSize + faultTolerant + initialConnect +
        // resumeSocket + resumeSequence  = 42
        int size = 2 + 8 + 8 + 8 + 8 + 8;

        if (m_name != null)
            size += StringUtil.lengthUTF(m_name);
        else
            size += StringUtil.lengthUTF("");

        // major(2) + minor(1) + point(1) + build(4) + flags(2) = 10
        size += 2+1+1+4+2;

        // size for client FC monitor interval
        size += 4;

        return size;
    }

    // Put together.
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Version=" + m_version);
        sb.append(",TX Buffer=" + m_clientTransactionBufferSize);
        sb.append(",FT Reconnect="              + m_faultTolerantReconnectTimeout);

        sb.append(",Init connect="   + m_initialConnectTimeout);
        sb.append(",Resume sockid="  + m_resumeSocketId);
        sb.append(",Resume seqnr="   + m_clientResumeSeqNr);

        sb.append(",Name="  + m_name);
        sb.append(",pdtVers= " + m_majorVersion + "." + m_minorVersion + "." + m_pointVersion + " B " + m_buildNumber);

        sb.append(",Flags=" + m_flags);

        sb.append(",FCMonitorInt=" + m_clientFCMonitorInterval);
        return sb.toString();
    }

    /**
     * Object.clone copies each field, and all of them are primitives or a String, so setters on
     * the copy leave the original unchanged.
     */
    @Override
    public Object clone() {
        try {
            // The class implements Cloneable, so super.clone does not throw here; the catch only
            // satisfies the checked exception.
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // should never happen.
            throw new InternalError();
        }
    }

    /**
     * A zero major version means the stream was below version 2 and carried no product data, so
     * null is returned.
     */
    public VersionData getProductVersion() {
        if (m_majorVersion == 0) {
            return null;
        }

        return new VersionData(m_name,
                               (int) m_majorVersion,
                               (int) m_minorVersion,
                               (int) m_pointVersion,
                               m_buildNumber);
    }

}
