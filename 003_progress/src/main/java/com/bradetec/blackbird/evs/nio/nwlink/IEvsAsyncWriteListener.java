package com.bradetec.blackbird.evs.nio.nwlink;

import java.nio.ByteBuffer;

/**
 * Told when a buffer queued with {@link IEvsNetworkLink#addWrite} has been
 * completely written to the network.
 */
public interface IEvsAsyncWriteListener
{
    /**
     * Called per queued buffer: one write call may complete several of them.
     */
    public void onAsyncWriteComplete(ByteBuffer buffer);
}
