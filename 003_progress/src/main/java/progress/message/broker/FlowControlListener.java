package progress.message.broker;

public interface FlowControlListener {
    /**
    This method is invoked when the FlowControlManager resumes a client
    that was blocked waiting for space on a destination or for a route.

    @param obj is the opaque key passed when the listener was added,
    @param queueName is the local destination the client was blocked on,
    @param messageSize is the size being resumed (0 when resumed because a
    route became available).
    @return true if the client was resumed, false otherwise.
     */
    public boolean onQueueResume(Object obj, String queueName, int messageSize);

    /**
     * This is checked when a client does not fit in the space left: a connected client keeps its
     * place and halts the resumption, while a disconnected one is dropped.
     */
    public boolean isConnected();
}
