package progress.message.zclient;

public interface IFlowControllableOutputQueue
{
    Object getOutputQueue();

    Object getOutputQueueLimiter();

    Object getQueueMsgPendingQueue();

    Object getFlowControlName();
}
