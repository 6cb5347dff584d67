// Stand-in for the crypto toolkit's PKCS #7 Data (outside code we do not have).
package com.rsa.certj.pkcs7;

/**
 * PKCS #7 data content: plain bytes.
 */
public class Data extends ContentInfo
{
    private byte[] m_content = new byte[0];

    Data()
    {
    }

    public void setContent(byte[] data, int offset, int len)
    {
        m_content = new byte[len];
        System.arraycopy(data, offset, m_content, 0, len);
    }

    public String toString()
    {
        return "PKCS7 Data, " + m_content.length + " bytes";
    }
}
