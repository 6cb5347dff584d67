package progress.message.ft;

import java.io.IOException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Answers the CONVERT request with which the paired broker starts to turn its
 * admin connection into a replication channel (the passive side of the convert).
 * The request carries the peer's state (request byte, active flag, recovered
 * state, received-connections flag, standalone connection count and failover
 * metrics difference). The reply carries the convert token, this broker's app id
 * code, its active flag, recovered state and received-connections flag, its
 * standalone connection count and failover metrics difference; an empty reply
 * refuses the convert.
 */
class PassiveConvertHandler implements IMessageHandler
{
    private final ConnectionManager m_connMgr;

    PassiveConvertHandler(ConnectionManager connMgr)
    {
        m_connMgr = connMgr;
    }

    public void handleMessage(Session session, Envelope envelope)
    {
        ReplicationManager rm = m_connMgr.getReplicationManager();
        Message reply = new Message();
        try {
            Message request = envelope.getMessage();
            // The leading request byte is skipped. The fields after it must be read in the order
            // the requester writes them.
            request.readByte();
            boolean isPeerActive = request.readBoolean();
            int peerRecoveredState = request.readInt();
            boolean peerHasClientConnected = request.readBoolean();
            // The connection count and metrics difference are optional trailing fields. A request
            // that ends before them reads them as 0.
            long peerConnectionCount = request.available() > 0 ? request.readLong() : 0;
            long peerFailoverMetricsDifference = request.available() > 0 ? request.readLong() : 0;
            // The peer's state is recorded before passiveConvert, so it is kept even when the
            // convert is then refused.
            m_connMgr.setRemoteBrokerState(isPeerActive, peerRecoveredState, peerHasClientConnected,
                                           peerConnectionCount, peerFailoverMetricsDifference);

            long token = m_connMgr.passiveConvert();
            // A token of 0 refuses the convert, and the reply goes out empty.
            if (token != 0) {
                // Reported as active if either the replication manager asserts active or the
                // broker state manager says so.
                boolean isLocalActive = rm.isAssertingActive()
                    || progress.message.broker.BrokerStateManager.getBrokerStateManager().isActive();
                reply.writeLong(token);
                reply.writeInt(FailoverConfig.RM_APPID_SCODE);
                reply.writeBoolean(isLocalActive);
                reply.writeInt(rm.getRecoveredState());
                reply.writeBoolean(rm.hasReceivedConnections());
                reply.writeLong(rm.getStandaloneConnectionCount());
                reply.writeLong(rm.getFailoverMetricsDifference());
            }
        }
        catch (IOException e) {
            // malformed request: refuse with an empty reply
            reply = new Message();
        }
        // A reply is always attempted, even an empty one after a refusal or a malformed request.
        try {
            session.reply(reply, envelope);
        }
        catch (Exception e) {
            // the requester times out and retries
        }
    }
}
