/*
 * Sink for replies, such as the one DurableTrimOp.doit enqueues.
 */
package progress.message.broker.durable;

public interface IDurableReplyQueue {
    public void enqueue(IDurableReplyOperation reply);
}
