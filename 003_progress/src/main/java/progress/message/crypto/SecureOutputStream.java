/*
 * Collects clear bytes in a buffer, encrypts them in whole cipher blocks with the message key when
 * one is set or the session key otherwise, and writes the ciphertext to a wrapped stream.
 * writeBuffer runs when the buffer fills and on flush. It encrypts and writes the largest
 * whole-block run after m_begPos and keeps any trailing partial block. Bytes that never make up a
 * full block are not written by flush or close. initSecureOutputStream must run before writing.
 */
package progress.message.crypto;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;

public class SecureOutputStream extends OutputStream
        implements
            ISecureOutputStream
{
    /**
     * Default buffer of 30720 bytes.
     */
    private final static int DEFAULT_OUTPUT_SIZE = 15 * 2048;
    private IMessageProtection m_mp;
    private byte[] m_key;
    private OutputStream m_os;
    private byte[] m_buffer;
    private int m_bufferSize;
    private int m_pos = 0;
    private int m_blockSize = 0;
    /**
     * Start of the bytes not yet encrypted and written. Encrypted bytes before it stay in the
     * buffer until both positions return to 0.
     */
    private int m_begPos = 0;

    public SecureOutputStream()
    {
        m_mp = null;
        m_os = null;
        m_key = null;
        m_buffer = null;
    }

    public SecureOutputStream(OutputStream os, IMessageProtection mp,
            byte[] buffer)
    {
        initSecureOutputStream(os, mp, buffer);
    }

    public final void initSecureOutputStream(OutputStream os,
            IMessageProtection mp, byte[] buffer)
    {
        m_os = os;
        m_mp = mp;
        m_key = null;
        // One byte's output size is used as the block size, as in SecureInputStream.
        m_blockSize = m_mp.getOutputSize(1);

        if (buffer == null)
        {
            m_buffer = new byte[DEFAULT_OUTPUT_SIZE];
            m_bufferSize = DEFAULT_OUTPUT_SIZE;
        }
        else
        {
            m_buffer = buffer;
            m_bufferSize = buffer.length;
        }
    }

    public IMessageProtection getMessageProtection()
    {
        return m_mp;
    }

    public void doFinal() throws IOException
    {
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

    public final void write(int b) throws IOException
    {
        checkBuffer();
        m_buffer[m_pos++] = (byte) b;
    }

    /**
     * Fills the buffer and encrypts it each time it becomes full, so a write that ends exactly at
     * the buffer's end triggers writeBuffer at once.
     */
    public final void write(byte b[], int off, int len) throws IOException
    {
        if (b == null)
        {
            throw new NullPointerException();
        }
        else if ((off < 0) || (off > b.length) || (len < 0)
                || ((off + len) > b.length) || ((off + len) < 0))
        {
            throw new IndexOutOfBoundsException();
        }
        else if (len == 0)
        {
            return;
        }

        int count = 0;
        for (; count < len;)
        {
            if (m_pos + (len - count) < m_bufferSize)
            {
                System.arraycopy(b, off + count, m_buffer, m_pos, len - count);
                m_pos += (len - count);
                count += (len - count);
            }
            else if (m_pos + (len - count) >= m_bufferSize)
            {
                System.arraycopy(b, off + count, m_buffer, m_pos, m_bufferSize
                        - m_pos);
                count += (m_bufferSize - m_pos);
                m_pos = m_bufferSize;
                writeBuffer();
            }
        }
    }

    private void checkBuffer() throws IOException
    {
        if (m_pos >= m_bufferSize)
            writeBuffer();
    }

    /**
     * Does nothing with fewer than one block pending. Otherwise it encrypts the pending bytes in
     * place up to the last whole block and writes them. Example: with block size 8, m_begPos 0 and
     * m_pos 21, the remainder is 5, so bytes 0 to 15 go out and m_begPos moves to 16 with 5 bytes
     * still held. With no remainder, both positions return to 0 and the buffer is reused from its
     * start.
     */
    private void writeBuffer() throws IOException
    {
        int remainder = 0;
        int pos = m_pos;
        int begPos = m_begPos;
        int inputLen = 0;


        if ((pos - begPos) >= m_blockSize)
        {
            remainder = (pos - begPos) % m_blockSize;

            if (remainder > 0)
            {
                pos = m_pos - remainder;
                m_begPos = pos;
            }
            else
            {
                m_begPos = 0;
                m_pos = 0;
            }
        }
        else if ((pos - begPos) < m_blockSize)
        {
            return;
        }
        inputLen = pos - begPos;

        // After in-place encryption, the buffer holds ciphertext behind m_begPos.
        if (m_key != null)
            m_mp.encrypt(m_key, m_buffer, begPos, inputLen, m_buffer, begPos);
        else
            m_mp.encryptWithSessionKey(m_buffer, begPos, inputLen, m_buffer,
                    begPos);

        m_os.write(m_buffer, begPos, inputLen);
    }

    /**
     * Flushes first so whole blocks reach the wrapped stream before it is closed.
     */
    public final void close() throws IOException
    {
        flush();
        m_os.close();
    }

    public final void flush() throws IOException
    {
        writeBuffer();
        m_os.flush();
    }
}
