package progress.message.broker;

/**
 * Told when the head of a message buffer changes, so the time messages wait at the head can
 * be measured.
 */
public interface IBufferListener
{
    /** A new message is now at the head of the buffer. */
    void onNewMessageAtHead();

    /** The buffer became empty. */
    void onEmpty();
}
