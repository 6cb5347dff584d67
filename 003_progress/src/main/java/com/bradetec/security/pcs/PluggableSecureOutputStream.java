package com.bradetec.security.pcs;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;

/**
 * Encrypts what is written to it with a pluggable cipher suite. A pluggable cipher may pad, so
 * the ciphertext can be longer than the plaintext; each encrypted chunk is therefore written as
 * a frame: its length as four bytes (big-endian), then the ciphertext. A frame is written when
 * the buffer fills, on flush and on doFinal. PluggableSecureInputStream reads the frames back.
 */
public class PluggableSecureOutputStream extends OutputStream implements ISecureOutputStream
{
    private static final int DEFAULT_BUFFER_SIZE = 15 * 2048;

    private IMessageProtection m_mp;

    private OutputStream m_os;

    private byte[] m_key;

    private byte[] m_buffer;

    private int m_pos;

    public PluggableSecureOutputStream()
    {
    }

    public PluggableSecureOutputStream(OutputStream os, IMessageProtection mp)
    {
        initSecureOutputStream(os, mp, null);
    }

    public PluggableSecureOutputStream(OutputStream os, IMessageProtection mp, byte[] buffer)
    {
        initSecureOutputStream(os, mp, buffer);
    }

    public final void initSecureOutputStream(OutputStream os, IMessageProtection mp, byte[] buffer)
    {
        m_os = os;
        m_mp = mp;
        m_key = null;
        m_buffer = (buffer == null) ? new byte[DEFAULT_BUFFER_SIZE] : buffer;
        m_pos = 0;
    }

    public IMessageProtection getMessageProtection()
    {
        return m_mp;
    }

    public final OutputStream getOutputStream()
    {
        return this;
    }

    public final void useSessionKey()
    {
        m_key = null;
    }

    public final void setMessageKey(byte[] key)
    {
        m_key = key;
    }

    public final synchronized void write(int b) throws IOException
    {
        if (m_pos >= m_buffer.length)
        {
            writeFrame();
        }
        m_buffer[m_pos++] = (byte) b;
    }

    public final synchronized void write(byte[] b, int off, int len) throws IOException
    {
        if (b == null)
        {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || off + len > b.length)
        {
            throw new IndexOutOfBoundsException();
        }
        while (len > 0)
        {
            if (m_pos >= m_buffer.length)
            {
                writeFrame();
            }
            int n = Math.min(len, m_buffer.length - m_pos);
            System.arraycopy(b, off, m_buffer, m_pos, n);
            m_pos += n;
            off += n;
            len -= n;
        }
    }

    /**
     * Encrypts the buffered bytes and writes them as one frame.
     */
    private void writeFrame() throws IOException
    {
        if (m_pos == 0)
        {
            return;
        }
        byte[] out = new byte[m_mp.getOutputSize(m_pos)];
        int count;
        try
        {
            if (m_key != null)
            {
                count = m_mp.encrypt(m_key, m_buffer, 0, m_pos, out, 0);
            }
            else
            {
                count = m_mp.encryptWithSessionKey(m_buffer, 0, m_pos, out, 0);
            }
        }
        catch (ESecurityGeneralException e)
        {
            IOException io = new IOException(e.getMessage());
            io.initCause(e);
            throw io;
        }
        m_pos = 0;
        m_os.write((count >>> 24) & 0xff);
        m_os.write((count >>> 16) & 0xff);
        m_os.write((count >>> 8) & 0xff);
        m_os.write(count & 0xff);
        m_os.write(out, 0, count);
    }

    /**
     * Ends the current frame.
     */
    public synchronized void doFinal() throws IOException
    {
        writeFrame();
    }

    public final synchronized void flush() throws IOException
    {
        writeFrame();
        m_os.flush();
    }

    public final void close() throws IOException
    {
        flush();
        m_os.close();
    }
}
