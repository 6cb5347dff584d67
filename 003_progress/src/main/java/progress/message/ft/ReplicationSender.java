package progress.message.ft;

import java.io.IOException;

import progress.message.broker.AgentSender;

/**
 * The sender of a replication channel. While its channel is the active one it is connected
 * to the client context of the peer broker and its thread writes what the replication
 * connection queues there; mgrams of the channel protocol itself (convert, LAST/FIRST_MESSAGE,
 * pings) go straight through with sendThrough.
 * <p>
 * When the replication connection switches to another channel, the thread of the old
 * channel's sender is stopped (stopThread) while its socket stays open, so the channel
 * switch handshake can still be sent over it.
 */
final class ReplicationSender extends AgentSender
{
    ReplicationSender(ReplicationChannel channel)
        throws IOException
    {
        super("ReplicationSender of", channel);
    }

    /**
     * Stops the sender thread without closing the channel. The sender is marked as shutting
     * down, so the channel creates a new sender when it is activated again.
     */
    void stopThread()
    {
        if (DEBUG) debug("stopping replication sender thread");
        // The shutting-down mark makes the channel create a new sender on reactivation. The socket
        // stays open because the channel switch is still sent over it.
        shutdown(false);
        close();
    }
}
