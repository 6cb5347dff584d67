/*
 * Queries on one acknowledgement record: completion of the guaranteed ack, its event, tracking
 * number and redirect client.
 */
package progress.message.broker;

public interface IAckTracker {
    public boolean guarAckDone();

    public GuarMsgEvt getEvent();

    public long getTracking();

    public long getRedirectAckClient();

    public boolean isReplicateOnly();
}
