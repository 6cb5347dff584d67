package progress.message.zclient;

public class CryptoInfo
{
    private int m_encryptionLength;
    private boolean m_encryptEnd;
    private int m_pad;
    private byte[] m_ctorArg0;
    private int m_ctorArg1;
    private int m_ctorArg2;

    public CryptoInfo(byte[] arg0, int arg1, int arg2)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
    }

    public int getPad()
    {
        return m_pad;
    }

    public byte[] getBuffer()
    {
        return null;
    }

    public int getOffset()
    {
        return 0;
    }

    public int getMessageLength()
    {
        return 0;
    }

    public void setEncryptionLength(int arg0)
    {
        m_encryptionLength = arg0;
    }

    public void setEncryptEnd(boolean arg0)
    {
        m_encryptEnd = arg0;
    }

    public boolean isEncryptEnd()
    {
        return m_encryptEnd;
    }

    public int getEncryptionLength()
    {
        return m_encryptionLength;
    }

    public void setPad(int arg0)
    {
        m_pad = arg0;
    }
}
