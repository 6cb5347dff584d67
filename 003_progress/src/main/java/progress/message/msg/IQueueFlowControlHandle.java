package progress.message.msg;

/**
 * The fields of a queue flow control mgram.
 */
public interface IQueueFlowControlHandle
{
    /**
     * The destination that this flow control mgram refers to.
     */
    String getFlowDestination();
}
