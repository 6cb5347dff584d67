package progress.message.broker;

/**
 * An offset lies outside the data area of a block buffer.
 */
public class EInvalidBufferOffset extends java.io.IOException
{
    public EInvalidBufferOffset(long offset)
    {
        // The message is "offset " plus the value, e.g. "offset 4096".
        super("offset " + offset);
    }
}
