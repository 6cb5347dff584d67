package progress.message.xa;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.OutputStream;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * The client's and the broker's own copy of a global transaction id. It is
 * used as a lookup key (equality is by format id, global transaction id and
 * branch qualifier) and is written into messages and log entries with
 * {@link #writebody} and read back with {@link #readbody}.
 * <p>
 * Layout: format id (int), global transaction id length (short), branch
 * qualifier length (short), then the bytes of both.
 */
public class XidImpl implements javax.transaction.xa.Xid, java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    /** Lets only an XidImpl (and its byte arrays) be read from a serialized request. */
    public static final ObjectInputFilter SERIAL_FILTER =
        ObjectInputFilter.Config.createFilter(XidImpl.class.getName() + ";!*");

    private static final byte[] EMPTY = new byte[0];

    /** size of the fixed part: format id and the two lengths */
    private static final int FIXED_SIZE = 4 + 2 + 2;

    private int m_formatId;
    private byte[] m_gtrid = EMPTY;
    private byte[] m_bqual = EMPTY;

    /**
     * An empty xid, to be filled by readbody.
     */
    public XidImpl() {
    }

    /**
     * A copy of another xid.
     *
     * @param xid the xid to copy
     */
    public XidImpl(Xid xid) {
        m_formatId = xid.getFormatId();
        byte[] g = xid.getGlobalTransactionId();
        byte[] b = xid.getBranchQualifier();
        m_gtrid = (g == null) ? EMPTY : (byte[])g.clone();
        m_bqual = (b == null) ? EMPTY : (byte[])b.clone();
    }

    public XidImpl(int formatId, byte[] gtrid, byte[] bqual) {
        m_formatId = formatId;
        m_gtrid = (gtrid == null) ? EMPTY : (byte[])gtrid.clone();
        m_bqual = (bqual == null) ? EMPTY : (byte[])bqual.clone();
    }

    public int getFormatId() {
        return m_formatId;
    }

    public byte[] getGlobalTransactionId() {
        return (byte[])m_gtrid.clone();
    }

    public byte[] getBranchQualifier() {
        return (byte[])m_bqual.clone();
    }

    /**
     * @return the number of bytes that writebody writes
     */
    public int getMemorySize() {
        return FIXED_SIZE + m_gtrid.length + m_bqual.length;
    }

    public void writebody(OutputStream out) throws IOException {
        writebody((DataOutput)new DataOutputStream(out));
    }

    public void writebody(DataOutput out) throws IOException {
        out.writeInt(m_formatId);
        out.writeShort(m_gtrid.length);
        out.writeShort(m_bqual.length);
        out.write(m_gtrid);
        out.write(m_bqual);
    }

    /**
     * Writes the xid into a byte array.
     *
     * @param body the array, with room for getMemorySize() bytes at offset
     * @param offset where to start
     * @return the offset after the xid
     */
    public int writebody(byte[] body, int offset) {
        int p = offset;
        body[p++] = (byte)(m_formatId >>> 24);
        body[p++] = (byte)(m_formatId >>> 16);
        body[p++] = (byte)(m_formatId >>> 8);
        body[p++] = (byte)m_formatId;
        body[p++] = (byte)(m_gtrid.length >>> 8);
        body[p++] = (byte)m_gtrid.length;
        body[p++] = (byte)(m_bqual.length >>> 8);
        body[p++] = (byte)m_bqual.length;
        System.arraycopy(m_gtrid, 0, body, p, m_gtrid.length);
        p += m_gtrid.length;
        System.arraycopy(m_bqual, 0, body, p, m_bqual.length);
        p += m_bqual.length;
        return p;
    }

    public void readbody(InputStream in) throws IOException {
        readbody((DataInput)new DataInputStream(in));
    }

    public void readbody(DataInput in) throws IOException {
        m_formatId = in.readInt();
        int glen = in.readUnsignedShort();
        int blen = in.readUnsignedShort();
        m_gtrid = new byte[glen];
        m_bqual = new byte[blen];
        in.readFully(m_gtrid);
        in.readFully(m_bqual);
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof XidImpl))
            return false;
        XidImpl other = (XidImpl)obj;
        return m_formatId == other.m_formatId
            && Arrays.equals(m_gtrid, other.m_gtrid)
            && Arrays.equals(m_bqual, other.m_bqual);
    }

    public int hashCode() {
        return (31 * m_formatId + Arrays.hashCode(m_gtrid)) * 31 + Arrays.hashCode(m_bqual);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("Xid[");
        sb.append(m_formatId).append(':');
        hex(sb, m_gtrid);
        sb.append(':');
        hex(sb, m_bqual);
        return sb.append(']').toString();
    }

    private static void hex(StringBuilder sb, byte[] b) {
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xff;
            if (v < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(v));
        }
    }
}
