/*
 * Argument-free callback signalled when some size changes.
 */
package progress.message.broker;

public interface ISizeChangeListener
{
    public void onSizeChange();
}
