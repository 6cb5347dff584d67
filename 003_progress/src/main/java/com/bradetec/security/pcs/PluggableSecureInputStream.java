package com.bradetec.security.pcs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;

/**
 * Reads and decrypts the frames written by PluggableSecureOutputStream: four bytes of length
 * (big-endian), then that much ciphertext.
 */
public class PluggableSecureInputStream extends InputStream implements ISecureInputStream
{
    private IMessageProtection m_mp;

    private InputStream m_is;

    private byte[] m_key;

    private byte[] m_buffer = new byte[0];

    private int m_location = 0;

    private int m_bufferSize = 0;

    public PluggableSecureInputStream()
    {
    }

    public PluggableSecureInputStream(InputStream is, IMessageProtection mp, byte[] buffer)
    {
        initSecureInputStream(is, mp, buffer);
    }

    public final void initSecureInputStream(InputStream is, IMessageProtection mp, byte[] buffer)
    {
        m_is = is;
        m_mp = mp;
        m_key = null;
        if (buffer != null)
        {
            m_buffer = buffer;
        }
        m_location = 0;
        m_bufferSize = 0;
    }

    public final InputStream getInputStream()
    {
        return this;
    }

    public final void setMessageKey(byte[] key)
    {
        m_key = key;
    }

    public final void useSessionKey()
    {
        m_key = null;
    }

    /**
     * A new message begins: what is left of the current frame is dropped, so the next read starts
     * with the next frame.
     */
    public final synchronized void bytesExpected(int count)
    {
        m_location = 0;
        m_bufferSize = 0;
    }

    public final synchronized int read() throws IOException
    {
        if (m_location >= m_bufferSize)
        {
            readFrame();
        }
        return m_buffer[m_location++] & 0xff;
    }

    public final synchronized int read(byte[] b, int off, int len) throws IOException
    {
        if (b == null)
        {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || off + len > b.length)
        {
            throw new IndexOutOfBoundsException();
        }
        int count = 0;
        while (count < len)
        {
            if (m_location >= m_bufferSize)
            {
                if (count > 0)
                {
                    break;
                }
                readFrame();
            }
            int n = Math.min(len - count, m_bufferSize - m_location);
            System.arraycopy(m_buffer, m_location, b, off + count, n);
            m_location += n;
            count += n;
        }
        return count;
    }

    public final synchronized int available()
    {
        return m_bufferSize - m_location;
    }

    public final void close() throws IOException
    {
        m_is.close();
    }

    private void readFully(byte[] b, int len) throws IOException
    {
        int result = 0;
        while (result < len)
        {
            int n = m_is.read(b, result, len - result);
            if (n == -1)
            {
                throw new EOFException();
            }
            result += n;
        }
    }

    private void readFrame() throws IOException
    {
        byte[] header = new byte[4];
        readFully(header, 4);
        int length = ((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
        if (length <= 0)
        {
            throw new IOException("Invalid encrypted frame length: " + length);
        }
        byte[] cipherText = new byte[length];
        readFully(cipherText, length);
        if (m_buffer.length < length)
        {
            m_buffer = new byte[length];
        }
        try
        {
            if (m_key == null)
            {
                m_bufferSize = m_mp.decryptWithSessionKey(cipherText, 0, length, m_buffer, 0);
            }
            else
            {
                m_bufferSize = m_mp.decrypt(m_key, cipherText, 0, length, m_buffer, 0);
            }
        }
        catch (ESecurityGeneralException e)
        {
            IOException io = new IOException(e.getMessage());
            io.initCause(e);
            throw io;
        }
        m_location = 0;
    }
}
