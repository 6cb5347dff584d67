package progress.message.broker;

/**
 * A recovery-log record cannot be read as a log event.
 */
public class EInvalidLogEvent extends java.io.IOException
{
    public EInvalidLogEvent()
    {
        super();
    }

    /**
     * Protected, so only subclasses such as EUnknownLogEventType supply a message.
     */
    protected EInvalidLogEvent(String message)
    {
        super(message);
    }
}
