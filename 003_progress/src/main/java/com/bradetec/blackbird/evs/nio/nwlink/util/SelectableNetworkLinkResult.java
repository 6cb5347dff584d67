package com.bradetec.blackbird.evs.nio.nwlink.util;

import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * A link result that can wait, on a selector, for the operations it records.
 */
public class SelectableNetworkLinkResult extends EvsNetworkLinkResult
{
    /**
     * Waits until one of the blocking operations is ready on the channel (or the
     * retry time passes) and clears the ready operations from {@link #blockingOps}.
     *
     * @param selector the selector to wait on; with no selector (or a blocking
     *        channel) the operation can simply be retried, so nothing is waited for.
     * @param noWait true to only poll, not wait
     */
    public void select(Selector selector, boolean noWait) throws IOException
    {
        SelectableChannel ch = channel;
        int ops = blockingOps;
        // With no selector, nothing recorded, or a blocking or closed channel, returns at once and
        // leaves blockingOps unchanged.
        if (selector == null || ch == null || ops == 0 || ch.isBlocking() || !ch.isOpen())
        {
            return;
        }
        // Registering operations the channel does not support throws IllegalArgumentException, so
        // those bits are dropped.
        ops &= ch.validOps();
        if (ops == 0)
        {
            return;
        }
        // Registers the channel or updates its existing key; the blocking check above matters
        // because register rejects blocking channels.
        SelectionKey key = ch.register(selector, ops);
        try
        {
            if (noWait)
            {
                selector.selectNow();
            }
            else if (maxMsBeforeRetry > 0)
            {
                selector.select(maxMsBeforeRetry);
            }
            else
            {
                selector.select();
            }
            if (key.isValid() && selector.selectedKeys().contains(key))
            {
                // Clears only the operations that became ready; on a timeout or plain poll with
                // nothing ready, blockingOps stays as it was.
                blockingOps &= ~key.readyOps();
            }
        }
        finally
        {
            // The key stays registered but with no interest and no stale selection, so later
            // selects on this selector are not affected.
            selector.selectedKeys().clear();
            key.interestOps(0);
        }
    }
}
