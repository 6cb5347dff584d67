package progress.message.broker;

/**
 * A write position reached a log block that is protected (not yet
 * released by a syncpoint).
 */
public class EProtectedBlockReached extends java.io.IOException
{
    /**
     * Carries no message; the exception type alone tells the condition.
     */
    public EProtectedBlockReached()
    {
        super();
    }
}
