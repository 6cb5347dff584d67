/*
 * Groups the calls the broker makes into interbroker handling. They cover subscription and label
 * events, message conversion, client connect and disconnect, guaranteed and exactly-once tracking,
 * CWADS event delivery, neighbor and collective lookups, and start and stop of the interbroker
 * layer.
 */
package progress.message.broker;

import progress.message.client.EConnectFailure;
import progress.message.msg.IMgram;
import progress.message.security.SecurityBean;
import progress.message.zclient.Connection;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Label;

/**
 * Interface for interbroker hooks - places in the broker code where
 * DMQ or routing code is invoked
 */
public interface IInterbrokerHook
{
    public void subscribeEvent(BrokerSubscription secsub);

    public void unsubscribeEvent(BrokerSubscription secsub);

    public void labelUpdateEvent(IBrokerSubscription secsub, Label newLabel);

    /**
     * Returns a yes-or-no decision for one message, keyed by recipient id, tracking number and
     * destination type.
     */
    public boolean isDiscardMessage(long recip_ID, long tracking,
                                    int destType);

    public void convertEvent(AgentConnection src, IMgram m)
        throws EUnexpectedMgram;

    public void clientConnect(long clientId, AgentConnection src)
        throws EConnectFailure;

    public void disconnect(long clientId);

    public boolean isNeighbor(long clientId);

    public INeighbor[] getActiveNeighbors();

    public String[] getCollectiveNames();

    public Connection getConfigConnection();

    public SecurityBean getSecurityBean();

    /**
     * Both this and start declare EStartupFailure, so either startup step can abort broker
     * startup.
     */
    public void startConfigEventDelivery() throws EStartupFailure;

    /**
     * Takes an int timeout whose unit is not given by this signature.
     */
    public boolean configConnectionOk(int timeout);

    /**
     * The exactly-once received callbacks come in two forms, this one with an AgentGuarMsgTracker
     * and the queue form with an AgentQueueMsgTracker.
     */
    public void xOnceMsgReceived(long clientID, long tracking,
                                 AgentGuarMsgTracker mtracker);

    /**
     * The guaranteed ack form takes a transaction id, while the queue form further down takes a
     * message id.
     */
    public void sendingGuarAck(long clientID, long tracking, long tid);

    public void start() throws EStartupFailure;

    public void sendingGuarQAck(long clientID, long tracking, long msgID);

    public void xOnceQMsgReceived(long clientID, long tracking,
                                  AgentQueueMsgTracker mtracker);

    public void setMsgInDoubt(long clientID, long tracking);

    /**
     * Unlike the two send variants, notify takes a subscription rather than a control id and
     * declares no CWADS exception.
     */
    public void notifyCWADSEvent(int cwads_event, IClientContext clnt_ctx,
                                 BrokerSubscription sub);

    public void sendCWADSEvent(int cwads_event, IClientContext clnt_ctx,
                               long control_id) throws EGeneralCWADSException;

    /**
     * Same arguments as sendCWADSEvent, but the client context is the one to exclude rather than
     * the recipient.
     */
    public void sendCWADSEventExcluding(int cwads_event, IClientContext recp,
                                        long control_id)
        throws EGeneralCWADSException;

    public void stopInterbroker();
}
