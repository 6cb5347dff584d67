/*
 * Abstract base for one STOMP subscription, keeping its id, destination, owning session, ack mode
 * and the consumer Connection that receives its messages; subclasses supply subscribe and
 * unsubscribe. Message routing is wired lazily: the first call to getSubscriptionHandler creates
 * one handler and binds it to the consumer connection's default message handler under
 * subscriptionSubject, and later calls reuse that binding.
 */
package progress.message.broker.stomp.agent;

import java.io.IOException;

import progress.message.broker.stomp.proto.StompAck;
import progress.message.broker.stomp.proto.StompDestination;
import progress.message.client.EGeneralException;
import progress.message.client.EUnusableConnection;
import progress.message.zclient.Connection;
import progress.message.zclient.ISubject;
import progress.message.zclient.MessageHandler;

public abstract class StompAgentSubscription {

    private final String stompSubscriptionId;
    private final StompDestination stompDestination;
    private final Connection clientConsumerConnection;
    private final StompAck stompAck;

    protected ISubject subscriptionSubject; // can be either topic or queue JMS destination

    private StompAgentSession stompAgentSession;
    /**
     * Stays null until the first getSubscriptionHandler call creates and binds it.
     */
    private StompSubscriptionHandler subscriptionHandler = null;

    protected abstract void subscribe() throws IOException;
    public abstract void unsubscribe () throws IOException;

    public StompAgentSubscription(String stompSubscriptionId, StompDestination stompDestination, StompAgentSession stompAgentSession, Connection clientConsumerConnection, StompAck stompAck) {
        this.stompSubscriptionId = stompSubscriptionId;
        this.stompDestination = stompDestination;
        this.stompAgentSession = stompAgentSession;
        this.clientConsumerConnection = clientConsumerConnection;

        // Q: What if ack attribute is not specified in the map object
        // TODO: If ack attribute is not specified, it defaults to "auto" - should we set it to the AUTO mode by default then
        this.stompAck = stompAck;
    }

    public StompAck getStompAck() {
        return stompAck;
    }

    public Connection getClientConsumerConnection() {
        return clientConsumerConnection;
    }

    public MessageHandler getClientConsumerConnectionMessageHandler() throws EUnusableConnection {
        return getClientConsumerConnection().getDefaultMessageHandler();
    }

    /**
     * Locking on this makes concurrent first calls create and bind exactly one handler; the bind
     * uses subscriptionSubject as it stands at that moment, so it must already be set, and a bind
     * failure surfaces as an unchecked RuntimeException with the handler field already assigned.
     */
    public StompSubscriptionHandler getSubscriptionHandler() {
        synchronized (this) {
            if (subscriptionHandler == null) {
                subscriptionHandler = new StompSubscriptionHandler(this);

                try {
                    getMessageHandler().bind(getSubscriptionSubject(), subscriptionHandler);
                } catch (EGeneralException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return subscriptionHandler;
    }

    public StompDestination getStompDestination() {
        return stompDestination;
    }

    public ISubject getSubscriptionSubject() {
        return subscriptionSubject;
    }

    public StompAgentSession getStompAgentSession() {
        return stompAgentSession;
    }

    /**
     * Same lookup as getClientConsumerConnectionMessageHandler, but EUnusableConnection is
     * rethrown unchecked so getSubscriptionHandler can call it without declaring it.
     */
    public MessageHandler getMessageHandler() {
        try {
            return getClientConsumerConnection().getDefaultMessageHandler();
        } catch (EUnusableConnection e) {
            throw new RuntimeException(e);
        }
    }

    public String getStompSubscriptionId() {
        return stompSubscriptionId;
    }
}
