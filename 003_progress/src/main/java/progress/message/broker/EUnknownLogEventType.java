package progress.message.broker;

/**
 * The type code of a recovery-log record is unknown; the message holds the code.
 */
public class EUnknownLogEventType extends EInvalidLogEvent
{
    /**
     * The type code as text becomes the message; EInvalidLogEvent handlers catch it too.
     */
    public EUnknownLogEventType(String type)
    {
        super(type);
    }
}
