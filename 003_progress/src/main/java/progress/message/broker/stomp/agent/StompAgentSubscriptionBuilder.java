package progress.message.broker.stomp.agent;

import java.io.IOException;

import progress.message.broker.stomp.StompUtils;
import progress.message.broker.stomp.proto.StompAck;
import progress.message.broker.stomp.proto.StompDestination;
import progress.message.zclient.Connection;
import progress.message.zclient.MessageHandler;

public class StompAgentSubscriptionBuilder {

    private StompAgentSession stompAgentSession;

    public StompAgentSubscriptionBuilder(StompAgentSession StompAgentSession) {
        this.stompAgentSession = StompAgentSession;
    }

    public StompAgentSession getStompAgentSession() {
        return stompAgentSession;
    }


    /**
     * Builds, connects and subscribes a consumer connection; any IOException from subscribe leaves
     * that connection connected.
     */
    protected StompAgentSubscription create(String id, StompDestination stompDestination, StompAck ack) throws IOException {

        // Only the exact "/topic/" type is a topic; every other destination type is treated as a
        // queue.
        boolean isTopic = stompDestination.getType().equals("/topic/");

        // To add to Agent Options?
        MessageHandler messageHandler = new MessageHandler(null, true, true);
        messageHandler.setName("stompConsumerConnectionHandler");
         // do STOMP messages have to be Guaranteed?
        messageHandler.setGuaranteed(true);

        // Intentionally not saving subject strings to StompDestination as
        // they do not make sense until connected to the instance of the cluster (scope)
        String appId;
        if (isTopic) {
            appId = "$NONDURABLE$"; // Make Configurable? For NUT Exclusive support?
        } else {
            appId = "$QR$";
        }

        // The consumer is a child of the session connection by id, but connects through the client
        // connection below.
        long parentId = getStompAgentSession().getClientSessionConnection().getClientId(); // Use Session origination context?

        Connection clientConsumerConnection =
                new Connection(appId, null, messageHandler);


        // Taking care of ACK mode per connection (purpose) here?
        short sonicSubscriptionAcknowledgeMode = StompUtils.convertStompToSonicAckMode(ack, false);
        // The ack mode has to be set before connect so the connection's consumer behaviour matches
        // the STOMP ack mode.
        clientConsumerConnection.setAckMode(sonicSubscriptionAcknowledgeMode);

        // Connect as a child of the client connection
        // to child do we need to put socket ID Bytes?
        clientConsumerConnection.
                connect(getStompAgentSession().getClientConnection(), parentId);

        StompAgentSubscription stompAgentSubscription;
        // create Topic/Queue Subscriptions and then call subscribe
        if (isTopic) {
            // TODO: cleanSession:  candidate for NonDurable flag
            stompAgentSubscription = new StompAgentTopicSubscription(id, stompDestination, getStompAgentSession(), clientConsumerConnection, ack);
        } else {
            stompAgentSubscription = new StompAgentQueueSubscription(id, stompDestination, getStompAgentSession(), clientConsumerConnection, ack);
        }

        stompAgentSubscription.subscribe();

        return stompAgentSubscription;
    }

}
