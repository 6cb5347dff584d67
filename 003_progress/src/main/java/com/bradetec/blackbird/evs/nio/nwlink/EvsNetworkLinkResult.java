package com.bradetec.blackbird.evs.nio.nwlink;

import java.nio.channels.SelectableChannel;

/**
 * Outcome of a non-blocking network link operation. When an operation cannot
 * complete, the link records here the channel and the operations it waits on
 * ({@link #blockingOps}, using the SelectionKey OP_* bits: 1 read, 4 write,
 * 8 connect, 16 accept), so the caller can select on them and retry.
 */
public class EvsNetworkLinkResult
{
    /** The channel the pending operations wait on. */
    public SelectableChannel channel = null;

    /** The operations (SelectionKey OP_* bits) that must become ready before a retry. */
    public int blockingOps = 0;

    /** The longest time, in ms, the caller should wait before retrying (0 or less: no limit). */
    public long maxMsBeforeRetry = 0;

    /** Whether written buffers may be released as soon as their write completes. */
    public boolean freeBuf = false;

    /**
     * Lists every field for logging; blockingOps appears as the raw bit mask, for example 5 for
     * read plus write.
     */
    public String toString()
    {
        return "EvsNetworkLinkResult[blockingOps=" + blockingOps + ", channel=" + channel
               + ", maxMsBeforeRetry=" + maxMsBeforeRetry + ", freeBuf=" + freeBuf + "]";
    }
}
