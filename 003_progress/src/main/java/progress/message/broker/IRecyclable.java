package progress.message.broker;

/**
 * Interface for objects that can be recycled.
 *
 */
public interface IRecyclable
{
    /**
     * Resets the object so it can be used again.
     */
    public void recycle();
}
