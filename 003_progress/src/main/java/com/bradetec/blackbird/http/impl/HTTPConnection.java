package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.evs.EEvsEOFException;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.http.IHTTPConnection;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP connection over a network link. Reads are buffered so that lines
 * (start line, headers, chunk headers) can be read; header bytes written are
 * collected and handed to the link together with the message body.
 * The link may be replaced (reconnect) while the connection object stays.
 */
public final class HTTPConnection implements IHTTPConnection
{
    /**
     * Starting size; fill doubles it whenever an unfinished line fills it.
     */
    private static final int INITIAL_READ_BUFFER = 4096;

    private IEvsNetworkLink m_link = null;

    /** Read data not yet consumed, between position and limit. */
    private ByteBuffer m_readBuffer = emptyReadBuffer();

    /** Header bytes written but not yet handed to the link. */
    private final ByteArrayOutputStream m_writeBuffer = new ByteArrayOutputStream(512);

    public HTTPConnection()
    {
    }

    /**
     * Allocated, then flipped so position and limit are both 0: empty and in read mode.
     */
    private static ByteBuffer emptyReadBuffer()
    {
        ByteBuffer b = ByteBuffer.allocate(INITIAL_READ_BUFFER);
        b.flip();
        return b;
    }

    /**
     * Puts the connection on a (new) link; buffered data of a previous link is dropped.
     */
    public void setNetworkLink(IEvsNetworkLink link)
    {
        m_link = link;
        // Bytes from an old link must not be taken as data of the new one.
        m_readBuffer = emptyReadBuffer();
        m_writeBuffer.reset();
    }

    public IEvsNetworkLink getNetworkLink()
    {
        return m_link;
    }

    /**
     * Same as getNetworkLink, for the IHTTPConnection interface.
     */
    public IEvsNetworkLink getTransport()
    {
        return m_link;
    }

    public SelectableChannel getChannel()
    {
        return m_link == null ? null : m_link.getChannel();
    }

    public int getRemotePort()
    {
        return m_link == null ? -1 : m_link.getRemotePort();
    }

    public InetAddress getRemoteInetAddress()
    {
        return m_link == null ? null : m_link.getRemoteInetAddress();
    }

    public int getLocalPort()
    {
        return m_link == null ? -1 : m_link.getLocalPort();
    }

    public InetAddress getLocalInetAddress()
    {
        return m_link == null ? null : m_link.getLocalInetAddress();
    }

    // ------------------------------------------------------------------ write

    /**
     * Collects header bytes; they go to the link with the next data handed over.
     */
    public void bufferedWrite(byte[] data, EvsNetworkLinkResult result)
    {
        // Nothing reaches the link until addData or commitBufferedData.
        m_writeBuffer.write(data, 0, data.length);
    }

    /**
     * Hands the collected header bytes to the link as one buffer. With nothing collected but a
     * listener given, an empty write is queued so the listener is still told.
     */
    private void flushBuffered(IEvsAsyncWriteListener listener) throws EEvsIOException
    {
        if (m_writeBuffer.size() > 0)
        {
            ByteBuffer header = ByteBuffer.wrap(m_writeBuffer.toByteArray());
            // Reset right after copying so the same bytes are never handed over twice.
            m_writeBuffer.reset();
            m_link.addWrite(header, listener);
        }
        else if (listener != null)
        {
            m_link.addWrite(ByteBuffer.allocate(0), listener);
        }
    }

    /**
     * Queues collected header bytes and then the data on the link; the listener is
     * told when the data has been written.
     */
    public void addData(ByteBuffer data, IEvsAsyncWriteListener listener) throws EEvsIOException
    {
        // The header is queued first so it goes out ahead of the data; it gets no listener, so the
        // caller's listener is told once, for the data.
        flushBuffered(null);
        m_link.addWrite(data, listener);
    }

    /**
     * Queues the collected header bytes on the link; the listener is told when they
     * have been written.
     * @return true (all collected data was handed over)
     */
    public boolean commitBufferedData(IEvsAsyncWriteListener listener) throws EEvsIOException
    {
        flushBuffered(listener);
        return true;
    }

    /**
     * Writes the queued data; true when all of it is written.
     */
    public boolean write(EvsNetworkLinkResult result) throws EEvsIOException
    {
        return m_link.write(result);
    }

    // ------------------------------------------------------------------ read

    public boolean hasReadDataBuffered()
    {
        return m_readBuffer.hasRemaining();
    }

    /**
     * Reads more data from the link into the read buffer.
     * @return bytes read, 0 if none available
     */
    private int fill(EvsNetworkLinkResult result) throws EEvsIOException
    {
        // Compact moves unread bytes to the front and switches to write mode; no room left means
        // one unfinished line fills the whole buffer.
        m_readBuffer.compact();
        if (!m_readBuffer.hasRemaining())
        {
            // Doubles the size, e.g. 4096 to 8192; readLine's maxLength check stops growth once a
            // line gets that long.
            ByteBuffer bigger = ByteBuffer.allocate(m_readBuffer.capacity() * 2);
            // Back to read mode so put copies exactly the unread bytes.
            m_readBuffer.flip();
            bigger.put(m_readBuffer);
            m_readBuffer = bigger;
        }
        int n;
        try
        {
            n = m_link.read(m_readBuffer, result);
        }
        finally
        {
            // In finally so the buffer is in read mode again even when the read throws.
            m_readBuffer.flip();
        }
        // A negative count means end of stream.
        if (n < 0)
        {
            throw new EEvsEOFException("Connection closed by peer");
        }
        return n;
    }

    /**
     * Reads one line (without its line end).
     * @param maxLength longest line accepted
     * @return the line, or null if it has not been completely received yet
     */
    public String readLine(int maxLength, EvsNetworkLinkResult result) throws EEvsIOException
    {
        // Bytes already searched for '\n', counted from position, so after a refill only new data
        // is scanned. Compact keeps the offset valid because the unread bytes stay in order from
        // position.
        int scanned = 0;
        while (true)
        {
            int start = m_readBuffer.position();
            int end = m_readBuffer.limit();
            for (int i = start + scanned; i < end; i++)
            {
                if (m_readBuffer.get(i) == '\n')
                {
                    int lineEnd = i;
                    // A bare LF also ends a line; a CR before it is dropped. lineEnd > start keeps
                    // a lone '\n' from looking before position.
                    if (lineEnd > start && m_readBuffer.get(lineEnd - 1) == '\r')
                    {
                        lineEnd--;
                    }
                    byte[] line = new byte[lineEnd - start];
                    m_readBuffer.get(line);
                    // Past the '\n' as well; get(line) stopped before the CR.
                    m_readBuffer.position(i + 1);
                    return new String(line, StandardCharsets.ISO_8859_1);
                }
            }
            // Checked only when no line end was found; e.g. with maxLength 8192, 8192 bytes
            // without '\n' fail, while a longer but complete line already buffered is still
            // returned.
            if (end - start >= maxLength)
            {
                throw new EEvsIOException("HTTP line longer than " + maxLength + " bytes");
            }
            scanned = end - start;
            // No new bytes: null, and the partial line stays buffered for the next call.
            if (fill(result) == 0)
            {
                return null;
            }
        }
    }

    /**
     * Reads data into the buffer, buffered data first.
     * @return bytes read, 0 if none available
     */
    public int read(ByteBuffer buffer, EvsNetworkLinkResult result) throws EEvsIOException
    {
        // Bytes left over from line reading come first, or the body would lose them.
        if (m_readBuffer.hasRemaining())
        {
            int n = Math.min(buffer.remaining(), m_readBuffer.remaining());
            int limit = m_readBuffer.limit();
            // Limit narrowed so put cannot overflow the target, then restored.
            m_readBuffer.limit(m_readBuffer.position() + n);
            buffer.put(m_readBuffer);
            m_readBuffer.limit(limit);
            return n;
        }
        // An empty target returns 0 without touching the link.
        if (!buffer.hasRemaining())
        {
            return 0;
        }
        int n = m_link.read(buffer, result);
        if (n < 0)
        {
            throw new EEvsEOFException("Connection closed by peer");
        }
        return n;
    }

    /**
     * Reads at most maxBytes into the buffer.
     */
    public int read(ByteBuffer buffer, int maxBytes, EvsNetworkLinkResult result) throws EEvsIOException
    {
        int limit = buffer.limit();
        if (buffer.remaining() > maxBytes)
        {
            // Narrowed for this call only; finally restores the caller's limit even if the read
            // throws.
            buffer.limit(buffer.position() + maxBytes);
        }
        try
        {
            return read(buffer, result);
        }
        finally
        {
            buffer.limit(limit);
        }
    }

    /**
     * Closes the link.
     */
    public boolean close(EvsNetworkLinkResult result) throws EEvsIOException
    {
        // Never connected: nothing to close, reported done.
        if (m_link == null)
        {
            return true;
        }
        return m_link.close(result, true);
    }

    public String toString()
    {
        return "HTTPConnection[" + (m_link == null ? "not connected" : getLocalPort() + " -> " + getRemoteInetAddress() + ":" + getRemotePort()) + "]";
    }
}
