package progress.message.broker;

/**
 * The trailing check value of a recovery-log record does not match its sequence number.
 */
public class ECorruptLogEvent extends EInvalidLogEvent
{
    /**
     * A subclass of EInvalidLogEvent, so handlers of invalid events catch it too.
     */
    public ECorruptLogEvent()
    {
        super();
    }
}
