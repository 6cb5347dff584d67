package progress.message.broker;

/**
 * A non-loggable event that carries nothing; it stands for an event that is read from the
 * replication stream but has no effect here.
 */
public class DummyNonLoggableEvt extends NonLoggableEvt
{
    public DummyNonLoggableEvt()
    {
    }

    /**
     * Carries no body, so it takes no memory beyond the event itself.
     */
    protected int memSizeBody()
    {
        return 0;
    }
}
