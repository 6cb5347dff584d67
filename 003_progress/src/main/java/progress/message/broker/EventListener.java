package progress.message.broker;

/**
 * Receives the events read from the recovery log, in log order.
 */
public interface EventListener
{
    /**
     * @param evt the event read
     * @param lastloc the log position at which the event starts
     * @param nextseq the sequence number after the event's range
     */
    void onLogEventRead(LogEvent evt, long lastloc, long nextseq);

    /** The end of the log was reached at the position. */
    void onEndLog(long lastloc);
}
