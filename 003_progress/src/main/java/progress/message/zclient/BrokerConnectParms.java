/*
 * Holds the broker's half of the connect handshake and reads and writes it in a versioned binary
 * layout. The broker builds it from the client's parameters and takes the lower of the client's
 * version and its own CURRENT_VERSION. serialize then writes only the groups that version knows,
 * and each unserialize overload reads the same fields back in the same order, gated by the version
 * at the head of the stream. Feature bits are kept in a byte for fault tolerance and replication
 * upgrade and in a short of flags, and the boolean getters test them.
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
public final class BrokerConnectParms {

    /**
     * Highest layout version this class writes; a client asking for a higher one is capped here,
     * and a lower one is kept as is.
     */
    private static final byte CURRENT_VERSION = 4;

    /**
     * Layout version that serialize writes, which decides which optional groups follow. The
     * unserialize overloads read the version into a local variable and leave this field at zero.
     */
    private short m_version;

    // User-defined or default
    private long m_brokerTransactionBufferSize;

    //--------------------------------------------------------------------------
    // Smart Flat Feature Set -- bit1
    // - all this really says is "i understand FT protocol"!
    //--------------------------------------------------------------------------
    //
    // NPRepl upgrade and fault tolerance bits
    private byte m_bitField1 = 0;
    /**
     * Bit 0 of m_bitField1. Bit 1 below marks fault tolerance, the only feature a version 0 stream
     * can carry, and there it travels as a single boolean.
     */
    private static final byte NP_REPL_MASK = 0X1;
    private static final byte BROKER_FT_MASK = 0X2;

    //--------------------------------------------------------------------------
    // Product Data Information -- version 2
    //--------------------------------------------------------------------------

    // Broker name.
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
    /**
     * Bit 1 of m_flags, set from the constructor's enterprise argument; bit 0 is set only when the
     * client reports support for flow control events.
     */
    public static final short BROKER_IS_ENTERPRISE_MASK = 0X2;

    //--------------------------------------------------------------------------
    // client fc monitor interval - version 4
    //--------------------------------------------------------------------------
    private int m_clientFCMonitorInterval = -999;  // this will be overwriten in derserialize method


    /**
     * Empty instance for the unserialize overloads to fill; any field absent from the stream keeps
     * its default, such as -999 for the monitor interval.
     */
    public BrokerConnectParms() {
    }

    public BrokerConnectParms( long brokerTransactionBufferSize, boolean faultTolerantBroker,
        boolean npReplUpgradeFeature, ClientConnectParms ccp, int clientDefaultFCMonitorInterval, boolean isEnterpriseEdition) {

        m_brokerTransactionBufferSize = brokerTransactionBufferSize;

        // set the broker's connection parms version to that of the client as negotiated
        if (ccp == null)
        {
           // A null client gives version 0, so serialize writes only the version, the buffer size
           // and one fault tolerance boolean. A client at version 3 gives 3 here, and a client at
           // 6 gives 4.
           m_version = 0;  // if we don't implement it, it is version 0
        }
               else
               if( ccp.getVersion() < CURRENT_VERSION)
                   m_version = ccp.getVersion();
               else
                   m_version = CURRENT_VERSION;

        if (npReplUpgradeFeature) {
            m_bitField1 |= NP_REPL_MASK;
        }

        if ( faultTolerantBroker ) {
            m_bitField1 |= BROKER_FT_MASK;
        }

        m_name = "SonicMQ/Java";

        m_majorVersion = 14;
        m_minorVersion = 1;
        m_pointVersion = 0;
        m_buildNumber  = 51;

        // m_flags starts at zero, so each OR only adds a bit and the two flags stay independent.
        if (isEnterpriseEdition) m_flags |= BROKER_IS_ENTERPRISE_MASK;

        if (ccp != null) {
            if (ccp.supportsBrokerFcEvents()) {
        m_flags |= BROKER_FC_EVENTS_MASK;
            }
            // The client's -1 means use the broker default: -1 with a default of 30 stores 30,
            // while 10 stays 10. With a null client the field keeps -999.
            m_clientFCMonitorInterval = ccp.getClientFCMonitorInterval();
            m_clientFCMonitorInterval =
                    m_clientFCMonitorInterval == -1 ? clientDefaultFCMonitorInterval : m_clientFCMonitorInterval;
        }
    }

    public long getBrokerTransactionBufferSize() {
        return m_brokerTransactionBufferSize;
    }

    //--------------------------------------------------------------------------
    // Smart Flat Feature Set Protocol
    //--------------------------------------------------------------------------

    /**
     * True if the broker supports fault tolerance; otherwise, false.
     *
     * @return	Boolean indicating whether or not the broker supports FT.
     */
    public final boolean getFaultTolerantBroker() {
        // Both masks are positive bits of a byte, so the masked value is either zero or the mask
        // itself.
        return (m_bitField1 & BROKER_FT_MASK) > 0;
    }

    public boolean getNPReplUpgrade() {
        return (m_bitField1 & NP_REPL_MASK) > 0;
    }

    //--------------------------------------------------------------------------
    // Broker flags
    //--------------------------------------------------------------------------

    public boolean supportsBrokerFcEvents() {
        return (m_flags & BROKER_FC_EVENTS_MASK) > 0;
    }

    public boolean isEnterpriseEdition() {
        return (m_flags & BROKER_IS_ENTERPRISE_MASK) > 0;
    }

    //--------------------------------------------------------------------------
    // Client FC Monitor Interval
    //--------------------------------------------------------------------------
    public int getClientFCMonitorInterval() {
        return m_clientFCMonitorInterval;
    }

    public static BrokerConnectParms unserialize(DataInput in)
            throws IOException {

        BrokerConnectParms parms = new BrokerConnectParms();

        // These reads must match the write order in serialize exactly; a field read out of step
        // shifts every later field.
        short version = in.readShort();
        parms.m_brokerTransactionBufferSize = in.readLong();

        // Version 0 carried only a boolean for fault tolerance, and it is mapped onto
        // BROKER_FT_MASK so that getFaultTolerantBroker answers the same for old and new streams.
        if (version >= 1)
            parms.m_bitField1 = in.readByte();
        else if (in.readBoolean())
            parms.m_bitField1 |= BROKER_FT_MASK;

        if( version >= 2) {
            parms.m_name = in.readUTF();

            parms.m_majorVersion = in.readShort();
            parms.m_minorVersion = in.readByte();
            parms.m_pointVersion = in.readByte();
            parms.m_buildNumber = in.readInt();
        }

        if( version >= 3)
            parms.m_flags = in.readShort();

        if( version >= 4)
            parms.m_clientFCMonitorInterval = in.readInt();

        return parms;

    }

    public void serialize(OutputStream os) throws IOException {
    // Optional groups are appended in version order, so a peer at a lower version gets a shorter
    // record. At version 3 the trailing four byte monitor interval is left out.
    StreamUtil.writeShort(m_version, os);
        StreamUtil.writeLong(m_brokerTransactionBufferSize, os);

        if (m_version >= 1)
            StreamUtil.writeByte(m_bitField1, os);
        else
            StreamUtil.writeBoolean(getFaultTolerantBroker(), os);

        if( m_version >= 2) {
        // A null name is sent as the empty string, so a reader gets "" rather than null.
        if( m_name == null)
                StreamUtil.writeUTF("", os);
        else
                StreamUtil.writeUTF(m_name, os);

            StreamUtil.writeShort(m_majorVersion, os);
            StreamUtil.writeByte(m_minorVersion, os);
            StreamUtil.writeByte(m_pointVersion, os);
            StreamUtil.writeInt(m_buildNumber, os);
        }

        if( m_version >= 3)
        StreamUtil.writeShort(m_flags, os);

        if( m_version >= 4)
        StreamUtil.writeInt(m_clientFCMonitorInterval, os);
    }

    /**
     * Reads the same layout as the DataInput overload but through StreamUtil; both overloads must
     * change together with serialize.
     */
    public static BrokerConnectParms unserialize(InputStream in)
            throws IOException {

        BrokerConnectParms parms = new BrokerConnectParms();

        short version = StreamUtil.readShort(in);
        parms.m_brokerTransactionBufferSize = StreamUtil.readLong(in);

        if (version >= 1)
            parms.m_bitField1 = StreamUtil.readByte(in);
        else if(StreamUtil.readBoolean(in))
            parms.m_bitField1 |= BROKER_FT_MASK;

        if( version >= 2) {
            parms.m_name = StreamUtil.readUTF(in);

            parms.m_majorVersion = StreamUtil.readShort(in);
            parms.m_minorVersion = StreamUtil.readByte(in);
            parms.m_pointVersion = StreamUtil.readByte(in);
            parms.m_buildNumber = StreamUtil.readInt(in);
        }

        if( version >= 3)
            parms.m_flags = StreamUtil.readShort(in);

        if( version >= 4)
            parms.m_clientFCMonitorInterval = StreamUtil.readInt(in);

        return parms;
    }

    /**
     * Sums the full version 4 layout whatever m_version holds: 11 fixed bytes, the UTF length of
     * the name or of "", 10 bytes of product data and flags, and 4 for the interval. That makes 25
     * plus the name's UTF length.
     */
    public int length() {
        // version + tx buffer size + bitField1
        int size = 2 + 8 + 1;

        // size for name.
        if( m_name != null)
            size += StringUtil.lengthUTF(m_name);
        else
            size += StringUtil.lengthUTF("");

        // major(2) + minor(1) + point(1) + build(4) + flags(2)
        size += 2 + 1 + 1 + 4 + 2;

        // size for FC monitor interval (ver 4)
        size += 4;

        return size;
    }

     // Put together.
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Version=" + m_version)
          .append(",TXBufferSize=" + m_brokerTransactionBufferSize)
          .append(",FT=" + getFaultTolerantBroker())
          .append(",NPReplUpgrade=" + getNPReplUpgrade());

        sb.append(",Name="  + m_name);
        sb.append(",pdtVers= " + m_majorVersion + "." + m_minorVersion + "." + m_pointVersion + " B " + m_buildNumber);

        sb.append(",Flags=" + m_flags);

        sb.append(",FCMonitorInt=" + m_clientFCMonitorInterval);
        return sb.toString();
    }

    public VersionData getProductVersion() {
        // A zero major version means no product data was read, as with a stream below version 2,
        // so null is returned instead of a VersionData built from empty fields.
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
