/*
 * Reads ciphertext from a wrapped stream, decrypts it block by block into a reusable buffer, and
 * serves the clear bytes. readBlock fills m_buffer with whole cipher blocks, decrypts them in
 * place with the message key if one is set or the session key otherwise, and resets m_location to
 * 0. The read and skip methods copy from that buffer and call readBlock whenever it runs out.
 * bytesExpected bounds how much ciphertext the following reads consume. initSecureInputStream must
 * run before any read, either through the three-argument constructor or after the no-argument one.
 */
package progress.message.crypto;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;

public class SecureInputStream extends InputStream
        implements
            ISecureInputStream
{
    /**
     * The default buffer holds this many cipher blocks.
     */
    private final static int MAX_BUFFER_MULTIPLIER = 1024;
    private IMessageProtection m_mp = null;
    private byte[] m_key = null;
    private InputStream m_is = null;
    private byte[] m_buffer = null;
    /**
     * -1 means no block has been read since init or bytesExpected; otherwise it is the next unread
     * index in m_buffer.
     */
    private int m_location = -1;
    private int m_blockSize = 0;
    private int m_bufferSize = 0;
    /**
     * Ciphertext bytes still to come for the current message, or -1 when unbounded.
     */
    private int m_bytesExpected = -1;

    public SecureInputStream()
    {
        m_mp = null;
        m_is = null;
        m_key = null;
        m_blockSize = 0;
        m_buffer = null;
    }

    public SecureInputStream(InputStream is, IMessageProtection mp,
            byte[] buffer)
    {
        initSecureInputStream(is, mp, buffer);
    }

    public final void initSecureInputStream(InputStream is,
            IMessageProtection mp, byte[] buffer)
    {
        m_mp = mp;
        m_is = is;
        m_key = null;
        // The output size for one input byte is taken as the cipher block size, and reads are
        // sized in multiples of it.
        m_blockSize = m_mp.getOutputSize(1);

        if (buffer == null)
            m_buffer = new byte[m_blockSize * MAX_BUFFER_MULTIPLIER];
        else
            m_buffer = buffer;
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


    public final synchronized int read() throws IOException
    {
        // Blocks until a new block has been read. It never returns -1; an exhausted source ends in
        // EOFException from readBlock.
        if (m_location >= m_bufferSize || m_location == -1)
            readBlock();
        return (int) m_buffer[m_location++] & 0xff;
    }

    public final synchronized int read(byte b[]) throws IOException
    {
        return (read(b, 0, b.length));
    }

    /**
     * Keeps reading blocks until all len bytes are copied, so it returns len or throws and never
     * returns a short count. Example: with 10 bytes left in the buffer and len 25, it copies 10,
     * reads a block, then copies 15.
     */
    public final synchronized int read(byte b[], int off, int len)
            throws IOException
    {
        if (b == null)
        {
            throw new NullPointerException();
        } else if ((off < 0) || (off > b.length) || (len < 0)
                || ((off + len) > b.length) || ((off + len) < 0))
        {
            throw new IndexOutOfBoundsException();
        }

        int count = 0;
        for (; count < len;)
        {
            if (m_location == -1)
                readBlock();
            // The test is strictly less, so a request that empties the buffer exactly takes the
            // other branch, which loads the next block only if more is needed.
            if (m_location + (len - count) < m_bufferSize)
            {
                System.arraycopy(m_buffer, m_location, b, off + count, len
                        - count);
                m_location += (len - count);
                count += (len - count);
            } else if (m_location + (len - count) >= m_bufferSize)
            {
                System.arraycopy(m_buffer, m_location, b, off + count,
                        m_bufferSize - m_location);
                count += (m_bufferSize - m_location);
                m_location = m_bufferSize;
                if (count < len)
                    readBlock();
            }
        }
        return (count);
    }

    /**
     * Skips across block boundaries by reading and decrypting the blocks in between, and reports
     * the full requested count.
     */
    public final synchronized long skip(long nParam) throws IOException
    {
        long n = nParam;
        if (n < 0)
            return 0;
        if (m_location == -1)
            readBlock();

        while (m_location + n > m_bufferSize)
        {
            n -= (m_bufferSize - m_location);
            readBlock();
        }

        m_location += n;
        return (nParam);
    }

    /**
     * Counts only the decrypted bytes left in the buffer, not ciphertext waiting in the wrapped
     * stream.
     */
    public final synchronized int available()
    {
        return (m_bufferSize - m_location);
    }

    /**
     * Mark and reset act on the wrapped ciphertext stream, not on the decrypted buffer.
     */
    public final boolean markSupported()
    {
        return (m_is.markSupported());
    }

    public final void mark(int readAheadLimit)
    {
        m_is.mark(readAheadLimit);
    }

    public final void reset() throws IOException
    {
        m_is.reset();
    }

    public final void close() throws IOException
    {
        m_is.close();
    }


    /**
     * Picks a read length, fills the buffer with exactly that many ciphertext bytes, and decrypts
     * them in place. With a bounded message it reads the smaller of the buffer length and the
     * remaining count. Otherwise it reads a full buffer when more is waiting, or one block when
     * less than a block is waiting, so the read waits for it. Any other waiting amount is rounded
     * down to whole blocks: block size 8 with 21 bytes waiting gives 16.
     */
    private void readBlock() throws IOException
    {
        int bytesInBuffer = m_is.available();
        int bufferLen = m_buffer.length;
        int readLen = 0;

        if (m_bytesExpected > 0)
        {
            if (bufferLen < m_bytesExpected)
                readLen = bufferLen;
            else
                readLen = m_bytesExpected;
        }
        else if (bytesInBuffer > bufferLen)
            readLen = bufferLen;
        else if (bytesInBuffer < m_blockSize)
            readLen = m_blockSize;
        else
        {
            int remainder = bytesInBuffer % m_blockSize;
            readLen = bytesInBuffer - remainder;
        }


        int result = 0;
        int tempResult = 0;
        // A single read may return fewer bytes, so this loops, and end of stream before readLen is
        // an error.
        while (result < readLen)
        {
            tempResult = m_is.read(m_buffer, result, readLen - result);
            if (tempResult == -1)
                throw new EOFException();
            result += tempResult;
        }

        if (m_key == null)
            m_mp.decryptWithSessionKey(m_buffer, 0, readLen, m_buffer, 0);
        else
            m_mp.decrypt(m_key, m_buffer, 0, readLen, m_buffer, 0);


        m_bufferSize = readLen;
        if (m_bytesExpected != -1)
            m_bytesExpected -= readLen;
        m_location = 0;
    }

    /**
     * The next read starts from a fresh block, dropping any decrypted bytes still in the buffer.
     */
    public final void bytesExpected(int count)
    {
        m_bytesExpected = count;
        m_location = -1;
    }
}
