package progress.message.broker;

import progress.message.zclient.IStateEvent;

/**
 * A log event does not fit in the room left in the current log file.
 */
public class ELogEventTooLong extends Exception
{
    /**
     * Transient, so the event is not serialized; after deserialization getEvent returns null.
     */
    private final transient IStateEvent m_event;

    public ELogEventTooLong(IStateEvent evt)
    {
        super(String.valueOf(evt));
        m_event = evt;
    }

    public IStateEvent getEvent()
    {
        return m_event;
    }
}
