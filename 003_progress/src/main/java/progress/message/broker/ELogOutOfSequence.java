package progress.message.broker;

/**
 * A log block read is out of sequence with the blocks before it.
 */
public class ELogOutOfSequence extends java.io.IOException
{
    /**
     * Carries no message; the exception type alone tells the condition.
     */
    public ELogOutOfSequence()
    {
        super();
    }
}
