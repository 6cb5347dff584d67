package com.bradetec.blackbird.evs.nio.nwlink.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectableChannel;

/**
 * A pipe whose read end becomes readable when {@link #wakeup()} is called, so a
 * thread selecting on it is woken without data on the network.
 */
public final class WakeupPipe
{
    private final Pipe m_pipe;
    private final ByteBuffer m_signal = ByteBuffer.allocate(1);
    private final ByteBuffer m_drain = ByteBuffer.allocate(64);
    private boolean m_signalled = false;

    public WakeupPipe() throws IOException
    {
        m_pipe = Pipe.open();
        // Both ends are non-blocking so the source can be registered with a selector and drained
        // without hanging.
        m_pipe.source().configureBlocking(false);
        m_pipe.sink().configureBlocking(false);
    }

    /**
     * Makes the wakeup channel readable (once, until cleared).
     */
    public synchronized void wakeup() throws IOException
    {
        // At most one byte is written per signal, so repeated wakeups cannot fill the pipe.
        if (m_signalled)
        {
            return;
        }
        m_signal.clear();
        m_signal.put((byte) 1);
        m_signal.flip();
        m_pipe.sink().write(m_signal);
        m_signalled = true;
    }

    /**
     * Drains the pipe so the wakeup channel is no longer readable.
     */
    public synchronized void clearWakeup() throws IOException
    {
        int n;
        do
        {
            m_drain.clear();
            // Reads until a non-blocking read returns 0, leaving the source no longer readable.
            n = m_pipe.source().read(m_drain);
        }
        while (n > 0);
        // Reset after draining so the next wakeup writes again.
        m_signalled = false;
    }

    /**
     * The channel (read end) to select on for OP_READ.
     */
    public SelectableChannel getWakeupChannel()
    {
        return m_pipe.source();
    }

    public void close() throws IOException
    {
        try
        {
            // The finally still closes the source if closing the sink throws.
            m_pipe.sink().close();
        }
        finally
        {
            m_pipe.source().close();
        }
    }

    public String toString()
    {
        return "WakeupPipe[" + m_pipe.source() + "]";
    }
}
