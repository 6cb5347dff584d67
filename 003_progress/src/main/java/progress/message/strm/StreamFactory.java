package progress.message.strm;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

import progress.message.net.ISocket;

/**
 * Makes the streams that client and broker read mgrams from and write mgrams to.
 * <p>
 * A connection starts with plain streams. When both sides agree on a stream
 * version (in the version mgrams exchanged at connect), each side converts its
 * streams with setupSegmentedStream right after the version mgram: from then on
 * the bytes travel in segments, each one
 * <pre>
 *   int  length of the data (big endian)
 *   byte data[length]
 *   int  CRC-32 of the data       (only when stream flag 1, checksum, is set)
 * </pre>
 * and the reader checks every segment's checksum. Version 0 means plain streams.
 * A segment is written on each flush, and whenever the segment buffer is full.
 */
public final class StreamFactory
{
    /** The only segmented stream version there is. */
    public static final byte STREAM_VERSION_SEGMENTED = 1;

    /** Stream flag: each segment carries a CRC-32 of its data. */
    public static final byte STREAM_FLAG_CHECKSUM = 1;

    /** Largest segment written. */
    private static final int MAX_SEGMENT_SIZE = 65536;

    /**
     * Only static members; never instantiated.
     */
    private StreamFactory()
    {
    }

    /**
     * Whether this side can use the given stream version and flags.
     */
    public static boolean supportsStream(byte streamVersion, byte streamFlags)
    {
        // Flags may hold only the checksum bit. Version 1 with flags 0 or 1 passes; flags 2 or 3
        // fail. Version 0 fails here; checkMode lets it through as plain.
        return streamVersion == STREAM_VERSION_SEGMENTED && (streamFlags & ~STREAM_FLAG_CHECKSUM) == 0;
    }

    /**
     * The stream to read mgrams from the socket.
     *
     * @param segmentable whether the stream may later be converted to a segmented
     *        stream (with setupSegmentedStream)
     */
    public static InputStream getListenerInputStream(ISocket socket, int maxBufferSize, int minBufferSize,
                                                     int initialBufferSize, boolean segmentable)
        throws IOException
    {
        InputStream in = socket.getInputStream(maxBufferSize, minBufferSize, initialBufferSize);
        // Wrapping costs little while plain, since reads pass straight through until setMode
        // switches.
        return segmentable ? new SegmentedInputStream(in) : in;
    }

    /**
     * The stream to write mgrams to the socket.
     *
     * @param segmentable whether the stream may later be converted to a segmented
     *        stream (with setupSegmentedStream)
     */
    public static OutputStream getSenderOutputStream(ISocket socket, int maxBufferSize, int minBufferSize,
                                                     int initialBufferSize, boolean segmentable)
        throws IOException
    {
        OutputStream out = socket.getOutputStream(maxBufferSize, minBufferSize, initialBufferSize);
        // The segment size is fixed here because the output buffer is allocated only once.
        return segmentable ? new SegmentedOutputStream(out, segmentSize(maxBufferSize)) : out;
    }

    /**
     * Switches an input stream made by getListenerInputStream to the given stream
     * version and flags (version 0: plain). A stream that was not made segmentable
     * can only stay plain.
     */
    public static void setupSegmentedStream(InputStream in, byte streamVersion, byte streamFlags,
                                            ISocket socket, int maxBufferSize, int minBufferSize,
                                            int initialBufferSize)
        throws IOException
    {
        // Any stream may stay plain; only a segmentable one can switch to segments.
        if (in instanceof SegmentedInputStream)
            ((SegmentedInputStream) in).setMode(streamVersion, streamFlags);
        else if (streamVersion != 0)
            throw new IOException("Stream cannot be segmented: " + in);
    }

    /**
     * Switches an output stream made by getSenderOutputStream to the given stream
     * version and flags (version 0: plain), after writing out what is buffered.
     */
    public static void setupSegmentedStream(OutputStream out, byte streamVersion, byte streamFlags,
                                            ISocket socket, int maxBufferSize, int minBufferSize,
                                            int initialBufferSize)
        throws IOException
    {
        // A plain stream is still flushed at the switch, as setMode does for a segmentable one.
        if (out instanceof SegmentedOutputStream)
            ((SegmentedOutputStream) out).setMode(streamVersion, streamFlags);
        else if (streamVersion != 0)
            throw new IOException("Stream cannot be segmented: " + out);
        else
            out.flush();
    }

    private static int segmentSize(int maxBufferSize)
    {
        // For example, 512 gives 1024, 8192 stays 8192, and 0 or 100000 give 65536. The result
        // never exceeds MAX_SEGMENT_SIZE, the largest length the reader accepts.
        return (maxBufferSize > 0 && maxBufferSize < MAX_SEGMENT_SIZE) ? Math.max(maxBufferSize, 1024) : MAX_SEGMENT_SIZE;
    }

    private static void checkMode(byte streamVersion, byte streamFlags)
        throws IOException
    {
        // Version 0 passes with any flags; any other version must pass supportsStream.
        if (streamVersion != 0 && !supportsStream(streamVersion, streamFlags))
            throw new IOException("Unsupported stream version " + streamVersion + " flags " + streamFlags);
    }

    /**
     * Reads plain bytes, or segments once switched.
     */
    static final class SegmentedInputStream extends FilterInputStream
    {
        /**
         * In plain mode reads go straight to the wrapped stream and never read ahead. So the bytes
         * after the version mgram are still unread when setMode is called.
         */
        private boolean m_segmented = false;
        private boolean m_checksum = false;
        /**
         * Grows to the largest segment seen and never shrinks. The unread part is m_pos up to
         * m_count.
         */
        private byte[] m_segment = new byte[0];
        private int m_pos = 0;
        private int m_count = 0;
        private final CRC32 m_crc = new CRC32();

        SegmentedInputStream(InputStream in)
        {
            super(in);
        }

        synchronized void setMode(byte streamVersion, byte streamFlags)
            throws IOException
        {
            checkMode(streamVersion, streamFlags);
            // The switch must fall on a segment boundary, because leftover bytes belong to the old
            // mode.
            if (m_pos < m_count)
                throw new IOException("Unread segment data at stream conversion");
            m_segmented = streamVersion != 0;
            m_checksum = m_segmented && (streamFlags & STREAM_FLAG_CHECKSUM) != 0;
        }

        /**
         * Reads the next segment; false at end of stream.
         */
        private boolean nextSegment()
            throws IOException
        {
            int len;
            // Zero-length segments are skipped, so a segment never yields an empty read.
            do {
                int b0 = in.read();
                // End of stream before a length is a clean end; end of stream inside a segment is
                // an EOFException.
                if (b0 < 0)
                    return false;
                // Big endian: the bytes 00 00 01 2C give 300. A first byte of 0x80 or more makes
                // len negative, which is rejected below.
                len = (b0 << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
                if (len < 0 || len > MAX_SEGMENT_SIZE)
                    throw new IOException("Invalid segment length " + len);
                if (m_segment.length < len)
                    m_segment = new byte[len];
                // The buffer may be longer than len; only its first len bytes are this segment.
                readFully(m_segment, len);
                if (m_checksum) {
                    int crc = (readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
                    m_crc.reset();
                    m_crc.update(m_segment, 0, len);
                    // getValue holds an unsigned 32-bit value in a long; the int cast makes it
                    // match the signed int read above.
                    if ((int) m_crc.getValue() != crc)
                        throw new IOException("Segment checksum mismatch");
                }
            } while (len == 0);
            m_pos = 0;
            m_count = len;
            return true;
        }

        private int readByte()
            throws IOException
        {
            int b = in.read();
            if (b < 0)
                throw new EOFException("End of stream inside a segment");
            return b;
        }

        private void readFully(byte[] b, int len)
            throws IOException
        {
            int off = 0;
            while (off < len) {
                int n = in.read(b, off, len - off);
                if (n < 0)
                    throw new EOFException("End of stream inside a segment");
                off += n;
            }
        }

        public int read()
            throws IOException
        {
            if (!m_segmented && m_pos >= m_count)
                return in.read();
            if (m_pos >= m_count && !nextSegment())
                return -1;
            // Masked so that byte 0xFF reads as 255, not as -1 for end of stream.
            return m_segment[m_pos++] & 0xff;
        }

        public int read(byte[] b, int off, int len)
            throws IOException
        {
            // Returns at once, without blocking to wait for a segment.
            if (len == 0)
                return 0;
            if (!m_segmented && m_pos >= m_count)
                return in.read(b, off, len);
            if (m_pos >= m_count && !nextSegment())
                return -1;
            // Never crosses a segment boundary, so a call may return fewer bytes than asked.
            int n = Math.min(len, m_count - m_pos);
            System.arraycopy(m_segment, m_pos, b, off, n);
            m_pos += n;
            return n;
        }

        public int available()
            throws IOException
        {
            if (m_pos < m_count)
                return m_count - m_pos;
            // The wrapped stream's count includes headers and checksums, so nothing is promised in
            // segmented mode until a segment is read.
            return m_segmented ? 0 : in.available();
        }

        public long skip(long n)
            throws IOException
        {
            long skipped = 0;
            // Skipping through read keeps segments decoded and checked, so a header is never
            // skipped as data.
            while (skipped < n && read() >= 0)
                skipped++;
            return skipped;
        }

        public boolean markSupported()
        {
            return false;
        }
    }

    /**
     * Writes plain bytes, or segments once switched.
     */
    static final class SegmentedOutputStream extends FilterOutputStream
    {
        private boolean m_segmented = false;
        private boolean m_checksum = false;
        private final byte[] m_buf;
        private int m_count = 0;
        private final CRC32 m_crc = new CRC32();

        SegmentedOutputStream(OutputStream out, int segmentSize)
        {
            super(out);
            m_buf = new byte[segmentSize];
        }

        synchronized void setMode(byte streamVersion, byte streamFlags)
            throws IOException
        {
            checkMode(streamVersion, streamFlags);
            // Flushes first so that bytes buffered in the old mode go out in that mode before the
            // switch.
            flush();
            m_segmented = streamVersion != 0;
            m_checksum = m_segmented && (streamFlags & STREAM_FLAG_CHECKSUM) != 0;
        }

        private void writeSegment()
            throws IOException
        {
            // An empty buffer writes nothing, so flush never sends a zero-length segment.
            if (m_count == 0)
                return;
            // write(int) keeps only the low eight bits, so a length of 300 goes out as 00 00 01
            // 2C.
            out.write(m_count >>> 24);
            out.write(m_count >>> 16);
            out.write(m_count >>> 8);
            out.write(m_count);
            out.write(m_buf, 0, m_count);
            // The checksum covers the data only, not the length.
            if (m_checksum) {
                m_crc.reset();
                m_crc.update(m_buf, 0, m_count);
                int crc = (int) m_crc.getValue();
                out.write(crc >>> 24);
                out.write(crc >>> 16);
                out.write(crc >>> 8);
                out.write(crc);
            }
            // Cleared only after everything is written, so the data stays buffered if a write
            // throws.
            m_count = 0;
        }

        public synchronized void write(int b)
            throws IOException
        {
            if (!m_segmented) {
                out.write(b);
                return;
            }
            // A full buffer is sent only when another byte arrives or on flush, so no segment
            // exceeds the buffer size.
            if (m_count == m_buf.length)
                writeSegment();
            m_buf[m_count++] = (byte) b;
        }

        public synchronized void write(byte[] b, int off, int len)
            throws IOException
        {
            if (!m_segmented) {
                out.write(b, off, len);
                return;
            }
            while (len > 0) {
                if (m_count == m_buf.length)
                    writeSegment();
                // For example, with a 1024-byte buffer holding 1000 bytes and len 100: 24 bytes
                // fill it, it is sent, and 76 bytes start the next segment.
                int n = Math.min(len, m_buf.length - m_count);
                System.arraycopy(b, off, m_buf, m_count, n);
                m_count += n;
                off += n;
                len -= n;
            }
        }

        public synchronized void flush()
            throws IOException
        {
            if (m_segmented)
                writeSegment();
            // In plain mode this only flushes the wrapped stream.
            out.flush();
        }

        public void close()
            throws IOException
        {
            // The wrapped stream is closed even if flushing the last segment fails.
            try {
                flush();
            }
            finally {
                out.close();
            }
        }
    }
}
