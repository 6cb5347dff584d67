package progress.message.zclient.xonce;

import java.util.List;

/**
 * The side of an in-doubt resolution that settles what a connection sent:
 * it names the messages it sent without an acknowledgement and the
 * requests without a reply, and learns from the peer's answer which of
 * them the peer did not get (to be sent again).
 */
public interface IIDROutboundSupport extends IDoubtResolver
{
    /** @return true if something sent is in doubt */
    boolean hasDoubt();

    /** @return tracking numbers (Long) of the guaranteed publications sent without acknowledgement */
    List getUnackedPubSub();

    /** @return tracking numbers (Long) of the queue messages sent without acknowledgement */
    List getUnackedPTP();

    /** @return tracking numbers (Long) of the requests without a reply */
    List getPendingRequests();

    /**
     * Takes the peer's answer: what it did not receive (to be sent again)
     * and the requests whose reply is still to come. Everything else in
     * doubt was received and counts as acknowledged.
     */
    void resolved(List dnrPubSub, List dnrPTP, List pendingReplies);
}
