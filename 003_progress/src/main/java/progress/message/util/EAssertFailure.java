package progress.message.util;

/**
 * Thrown where the code finds itself in a state it must never be in (an internal error).
 */
public class EAssertFailure extends RuntimeException
{
    /**
     * Unchecked, so it can be thrown from any method without being declared.
     */
    public EAssertFailure()
    {
        super();
    }

    public EAssertFailure(String message)
    {
        super(message);
    }

    public EAssertFailure(String message, Throwable cause)
    {
        super(message, cause);
    }

    public EAssertFailure(Throwable cause)
    {
        super(cause);
    }
}
