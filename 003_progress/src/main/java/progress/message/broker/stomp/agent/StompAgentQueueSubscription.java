/*
 * Maps a STOMP subscription onto a JMS queue receiver on the consumer client connection. The
 * constructor derives admin subjects from the connection's effective user id and application id.
 * subscribe opens the receiver through an admin request, binds for receive notifications, starts
 * delivery and publishes the first get request. unsubscribe sends the matching close request.
 */
package progress.message.broker.stomp.agent;

import java.io.IOException;

import progress.message.broker.stomp.proto.StompAck;
import progress.message.broker.stomp.proto.StompDestination;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

public class StompAgentQueueSubscription extends StompAgentSubscription {

    private String queueReceiverAdminPrefix;
    private String receiveNoWaitNotificationsSubject;

    public StompAgentQueueSubscription(String stompSubscriptionId, StompDestination stompDestination,
            StompAgentSession stompAgentSession, Connection clientConsumerConnection, StompAck stompAck) {
        super(stompSubscriptionId, stompDestination, stompAgentSession, clientConsumerConnection, stompAck);
        String userID = clientConsumerConnection.getEffectiveUid();
        String appID = clientConsumerConnection.getApplicationId();
        // The admin prefix feeds both the openReceiver and closeReceiver subjects, so both always
        // use the same user and application.
        queueReceiverAdminPrefix = SessionConfig.getAdminPrefix(userID, appID);
        // For user id u and application id a this gives the wildcard pattern $QSYS.client.u.a.*,
        // which subscribe binds to.
        receiveNoWaitNotificationsSubject = "$QSYS.client." + userID + "." + appID + ".*";
        subscriptionSubject = new Subject("$Q." + getStompDestination().getJmsTopic());
    }

    public String getReceiveNoWaitNotificationsSubject() {
        return receiveNoWaitNotificationsSubject;
    }


    @Override
    protected void subscribe() throws IOException {
        // The open request carries the queue's JMS name and then an empty string. It is sent as a
        // request on the consumer session, with that session's connection as resolver.
        Message openReq = new Message(getOpenSubject());
        openReq.writeUTF(getStompDestination().getJmsTopic());
        openReq.writeUTF("");
        Envelope openEnvelope = new Envelope(openReq);
        IJobResolver openReceiverResolver = getClientConsumerConnectionMessageHandler().getSession().getConnection();
        getClientConsumerConnectionMessageHandler().getSession().requestEnvelope(openEnvelope, -1, openReceiverResolver);
        getClientConsumerConnectionMessageHandler().bind(new Subject(getReceiveNoWaitNotificationsSubject()));
        // Delivery is switched on in the subscription handler before the get request for the queue
        // subject is published.
        getStompAgentSession().startStopConnection(getClientConsumerConnection(), false);
        getSubscriptionHandler().setStartDelivery(true);
        Envelope getEnvelope = getStompAgentSession().prepareGetRequest(getSubscriptionSubject());
        getClientConsumerConnectionMessageHandler().getSession().publish(getEnvelope, 0, false);
    }

    @Override
    public void unsubscribe() throws IOException {
        // The close request is sent only while the consumer connection is still connected;
        // otherwise unsubscribe does nothing.
        if (getClientConsumerConnection().isConnected()) {
            Message closeReq = new Message(getCloseSubject());
            closeReq.writeUTF(getStompDestination().getJmsTopic());
            Envelope closeEnvelope = new Envelope(closeReq);
            getClientConsumerConnectionMessageHandler().getSession();
            IJobResolver openReceiverResolver = getClientConsumerConnectionMessageHandler().getSession().getConnection();
            getClientConsumerConnectionMessageHandler().getSession().requestEnvelope(closeEnvelope, -1, openReceiverResolver);
        }
    }

    public String getOpenSubject() {
        return queueReceiverAdminPrefix + ".openReceiver";
    }

    public String getCloseSubject() {
        return queueReceiverAdminPrefix + ".closeReceiver";
    }


}
