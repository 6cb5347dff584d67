package progress.message.zclient;

import java.io.IOException;

/**
 * A message read from a stream is bigger than the maximum message size.
 * It is an IOException because it ends the read of the stream.
 */
public class EMsgTooBigException extends IOException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param size     the size of the message (or the bytes read so far)
     * @param maxSize  the maximum message size allowed
     */
    public EMsgTooBigException(int size, int maxSize)
    {
        // Only the two numbers go into the message text; neither is kept as a field for the
        // catcher to read.
        super("Message size " + size + " exceeds the maximum message size " + maxSize);
    }
}
