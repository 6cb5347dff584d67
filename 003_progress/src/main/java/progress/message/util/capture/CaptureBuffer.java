package progress.message.util.capture;

/**
 * A ring buffer that keeps the last bytes that passed through a connection's stream, with
 * notes (annotations) between them, for a diagnostic dump. A size of 0 keeps nothing.
 */
public class CaptureBuffer
{
    private byte[] m_ring;
    private int m_next;
    private boolean m_wrapped;
    private final StringBuffer m_notes = new StringBuffer();

    public CaptureBuffer(int size)
    {
        // A negative size becomes 0, which turns capturing off.
        m_ring = new byte[Math.max(size, 0)];
    }

    /** keeps the bytes (the oldest are dropped when the buffer is full) */
    public synchronized void capture(byte[] b, int off, int len)
    {
        if (m_ring.length == 0)
            return;
        for (int i = 0; i < len; i++)
        {
            m_ring[m_next++] = b[off + i];
            // At the end the index wraps to 0, so the next byte overwrites the oldest.
            if (m_next == m_ring.length)
            {
                m_next = 0;
                m_wrapped = true;
            }
        }
    }

    public synchronized void capture(int b)
    {
        // Only the low 8 bits of b are kept.
        capture(new byte[] { (byte) b }, 0, 1);
    }

    /** adds a note at the current position */
    public synchronized void annotate(String note)
    {
        if (m_ring.length == 0)
            return;
        // The note records the ring index; "+" marks that the buffer had already wrapped, so
        // "@+12: x" lies after the byte at index 11 of the latest round.
        m_notes.append('@').append(m_wrapped ? "+" : "").append(m_next).append(": ").append(note).append('\n');
        // Notes are held to 8 characters per ring byte; the oldest text is cut from the front,
        // possibly in the middle of a note.
        if (m_notes.length() > 8 * m_ring.length)
            m_notes.delete(0, m_notes.length() - 8 * m_ring.length);
    }

    /** starts again with a buffer of the new size (0 turns capturing off) */
    public synchronized void resize(int size)
    {
        m_ring = new byte[Math.max(size, 0)];
        m_next = 0;
        m_wrapped = false;
        m_notes.setLength(0);
    }

    /** the bytes kept, oldest first */
    public synchronized byte[] getBytes()
    {
        // Before the first wrap only indexes 0 to m_next - 1 hold data.
        if (!m_wrapped)
        {
            byte[] b = new byte[m_next];
            System.arraycopy(m_ring, 0, b, 0, m_next);
            return b;
        }
        byte[] b = new byte[m_ring.length];
        // After a wrap the oldest byte is at m_next: with size 4 and m_next 1 the order is indexes
        // 1, 2, 3, 0.
        int tail = m_ring.length - m_next;
        System.arraycopy(m_ring, m_next, b, 0, tail);
        System.arraycopy(m_ring, 0, b, tail, m_next);
        return b;
    }

    public synchronized String toString()
    {
        byte[] b = getBytes();
        return m_notes.toString() + progress.message.util.Hex.dumpString(b, 0, b.length);
    }
}
