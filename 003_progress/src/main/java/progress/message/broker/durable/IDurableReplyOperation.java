package progress.message.broker.durable;

import progress.message.msg.IMgram;

/**
 * Replies inform clients about the outcome of their operations.
 */
public interface IDurableReplyOperation
{
    /**
     * Callers read this together with the outcome codes defined in EDurableOperationException.
     */
    public int getErrorCode();

    public boolean isComplete();

    public IMgram getMgram();
}
