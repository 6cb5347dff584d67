package progress.message.zclient;

/**
 * One buffer of a message that is encrypted or digested together with
 * others: the bytes from an offset for a length. While a cipher works
 * through the list it records how much of the buffer went into a block
 * that spans buffers (encryption length, at the end of the buffer or at its
 * start), and the pad to add after the last buffer.
 */
public class CryptoInfo
{
    private byte[] m_buffer;
    private int m_offset;
    private int m_messageLength;

    private int m_encryptionLength;
    private boolean m_encryptEnd;
    private int m_pad;

    /**
     * @param buffer         the bytes
     * @param offset         where the message starts in them
     * @param messageLength  how many bytes count
     */
    public CryptoInfo(byte[] buffer, int offset, int messageLength)
    {
        // The encryption length, end flag and pad start at 0, false and 0.
        setBuffer(buffer, offset, messageLength);
    }

    public void setBuffer(byte[] buffer, int offset, int messageLength)
    {
        // Only the buffer, offset and length change here. The encryption length, end flag and pad
        // keep their values when the object is reused.
        m_buffer = buffer;
        m_offset = offset;
        m_messageLength = messageLength;
    }

    public byte[] getBuffer()
    {
        return m_buffer;
    }

    public int getOffset()
    {
        return m_offset;
    }

    public void setOffset(int offset)
    {
        m_offset = offset;
    }

    public int getMessageLength()
    {
        return m_messageLength;
    }

    public void setMessageLength(int messageLength)
    {
        m_messageLength = messageLength;
    }

    public int getPad()
    {
        return m_pad;
    }

    public void setPad(int pad)
    {
        m_pad = pad;
    }

    public void setEncryptionLength(int length)
    {
        m_encryptionLength = length;
    }

    public int getEncryptionLength()
    {
        return m_encryptionLength;
    }

    /** @param end  true if the encryption length lies at the end of the buffer, false at its start */
    public void setEncryptEnd(boolean end)
    {
        m_encryptEnd = end;
    }

    public boolean isEncryptEnd()
    {
        return m_encryptEnd;
    }

    public String toString()
    {
        // The encryption length and end flag are not shown.
        return "CryptoInfo[offset=" + m_offset + ", length=" + m_messageLength + ", pad=" + m_pad + "]";
    }
}
