package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;

/**
 * Non-secure Dynamic Header of a Z-Mgram: the message length (4 bytes), the length of the
 * payload that follows.
 */
public final class DefaultDynamicHeader extends DynamicHeader
{
    private static final int DEFAULT_DYNAMIC_HEADER_LEN = 4;

    /**
     * Holds the length read from the stream until the payload has been read.
     */
    private int m_messageLen = 0;

    /**
     * @param zm the Z-Mgram that owns this header, or null for a header built on its own
     */
    public DefaultDynamicHeader(Mgram zm)
    {
        super(zm);
    }

    /**
     * Needs an owning mgram, because it updates that mgram's status.
     */
    void initDynamicHeaderFromStream(InputStream is)
        throws IOException
    {
        m_messageLen = StreamUtil.readInt(is);
        // The status moves on only after the length has been read.
        m_mgram.setStatus(Mgram.DYNAMIC_HEADER_INITIALIZED);
    }

    /**
     * Once the Z-Mgram has its payload, the length is the payload's.
     */
    public int getMessageLength()
    {
        // Before the payload is read, or when its length is negative, the stored length is
        // returned.
        if (m_mgram != null && m_mgram.getStatus() >= Mgram.PAYLOAD_INITIALIZED
            && m_mgram.getPayloadLength() >= 0)
            m_messageLen = m_mgram.getPayloadLength();
        return m_messageLen;
    }

    public void setMessageLength(int length)
    {
        m_messageLen = length;
    }

    byte[] toByteArray()
    {
        byte[] b = new byte[DEFAULT_DYNAMIC_HEADER_LEN];
        // The whole header is this int; for example, a 120-byte payload is written as 120.
        ArrayUtil.writeInt(b, 0, getMessageLength());
        return b;
    }

    int length()
    {
        return DEFAULT_DYNAMIC_HEADER_LEN;
    }

    public void writeToStream(OutputStream os)
        throws IOException
    {
        StreamUtil.writeInt(getMessageLength(), os);
    }

    /**
     * A non-secure header is written the same way whatever the protection.
     */
    public void writeToStream(OutputStream os, IMessageProtection mp)
        throws IOException
    {
        writeToStream(os);
    }

    /**
     * The length is read from the payload when asked, so there is nothing to bring up to date.
     */
    void sync()
    {
    }

    DynamicHeader getSecureDynamicHeader(IMessageProtection mp)
    {
        // Each call returns a new secure wrapper around this header, which itself stays
        // non-secure.
        return new SecureDynamicHeader(mp, this);
    }

    DynamicHeader getNonSecureDynamicHeader()
    {
        // This header is already non-secure, so it serves as its own non-secure form.
        return this;
    }
}
