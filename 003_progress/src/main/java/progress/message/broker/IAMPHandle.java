/*
 * Operations for handling one mgram: delivering it to client connections under a publish limiter
 * with guaranteed-message tracking, delivering it to queues chosen by destination ids, updating
 * publish statistics, and applying message protection, which may throw a security exception.
 */
package progress.message.broker;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageProtection;

public interface IAMPHandle {
    void deliverSecuredToClients(FastVector vClients, IMgram mgram, PublishLimiter limiter, LongHashTable htEvents, AgentGuarMsgTracker tracker);
    void updatePubStats(FastVector vClients, FastVector vSubscribers);
    void handleMessageProtection(IMgram mgram, IMessageProtection mp) throws ESecurityGeneralException;
    void deliverToQueues(IMgram msg, IClientContext clientctx, FastVector vQueues, long[] destIds, AgentGuarMsgTracker tracker) throws InterruptedException;
}
