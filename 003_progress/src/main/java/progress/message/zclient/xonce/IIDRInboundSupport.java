package progress.message.zclient.xonce;

import java.util.List;

/**
 * The side of an in-doubt resolution that answers for what a connection
 * received: of the messages the peer names as sent, which ones did not
 * arrive, and which requests still wait for their reply.
 */
public interface IIDRInboundSupport extends IDoubtResolver
{
    /** @return the tracking numbers (Long) of those given that were not received */
    List notReceivedPubSub(List trackingNums);

    /**
     * Like notReceivedPubSub, for queue (PTP) messages: the tracking numbers (Long) of those given
     * that were not received.
     */
    List notReceivedPTP(List trackingNums);

    /** @return the tracking numbers (Long) of those requests whose reply is still to come */
    List repliesPending(List requestTrackingNums);

    /** The answer to the peer's request went out: this side's part is done. */
    void requestAnswered();
}
