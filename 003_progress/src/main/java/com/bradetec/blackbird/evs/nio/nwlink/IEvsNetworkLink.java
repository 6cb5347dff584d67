package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.evs.EEvsIOException;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;

/**
 * A network link (TCP, HTTP tunnel, ...) with resumable non-blocking
 * operations. An operation that cannot finish returns false (or 0 / null) and
 * records in the result what it waits on.
 */
public interface IEvsNetworkLink
{
    /**
     * Connects a client link; false while the connect is pending, with the awaited operations
     * recorded in the result, so call again once they are ready.
     */
    public boolean connect(EvsNetworkLinkResult result) throws EEvsIOException;

    /** Accepts a new link on a server link; null if none is waiting. */
    public IEvsNetworkLink accept(EvsNetworkLinkResult result) throws EEvsIOException;

    /** Reads into the buffer; the number of bytes read, 0 if none yet, -1 at end of stream. */
    public int read(ByteBuffer buffer, EvsNetworkLinkResult result) throws EEvsIOException;

    /** Queues a buffer to write; the listener (may be null) is told once it is written. */
    public void addWrite(ByteBuffer buffer, IEvsAsyncWriteListener listener) throws EEvsIOException;

    /** Writes queued buffers; true once all are written. */
    public boolean write(EvsNetworkLinkResult result) throws EEvsIOException;

    /** Closes the link; false if the close must be retried (unless forced). */
    public boolean close(EvsNetworkLinkResult result, boolean force) throws EEvsIOException;

    /**
     * With a blocking link, operations finish within the call, so there is nothing to select on.
     */
    public boolean isBlocking();

    /**
     * Read timeout in ms for the link.
     */
    public void setSOTimeout(int millis) throws EEvsIOException;

    public int getSOTimeout() throws EEvsIOException;

    /** Interval in ms at which the link needs traffic to stay alive, 0 for none. */
    public long getKeepAlive();

    public int getRemotePort();

    public InetAddress getRemoteInetAddress();

    public int getLocalPort();

    public InetAddress getLocalInetAddress();

    /**
     * The channel callers select on for the OP_* bits a result records.
     */
    public SelectableChannel getChannel();

    /**
     * The listening channel of a server link, where accept waits.
     */
    public SelectableChannel getServerChannel();

    /** Bytes the link would like free in front of data buffers passed to it. */
    public int getRequestedHeaderReserve();

    /** Bytes the link would like free behind data buffers passed to it. */
    public int getRequestedTrailerReserve();

    /**
     * The configuration the link was created with.
     */
    public INetworkLinkConfig getNetworkLinkConfig();
}
