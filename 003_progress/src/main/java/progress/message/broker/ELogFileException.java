package progress.message.broker;

/**
 * A recovery-log file operation failed.
 */
public class ELogFileException extends java.io.IOException
{
    /**
     * The given text is the whole exception message.
     */
    public ELogFileException(String msg)
    {
        super(msg);
    }
}
