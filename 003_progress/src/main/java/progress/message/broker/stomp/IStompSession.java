/*
 * Contract for a STOMP client session: connect or restore ties it to a StompBrokerConnection with
 * credentials, subscribe and unsubscribe manage subscriptions by id, send, receive and
 * confirmDelivery carry messages and acknowledgements, and stop, start, close and dropConnection
 * control its lifetime.
 */
package progress.message.broker.stomp;

import java.io.IOException;

import progress.message.broker.stomp.agent.StompClientConnection;
import progress.message.broker.stomp.agent.StompSubscriptionDelivery;
import progress.message.broker.stomp.proto.StompAck;
import progress.message.broker.stomp.proto.StompAckMessage;
import progress.message.broker.stomp.proto.StompDestination;
import progress.message.broker.stomp.proto.StompSendMessage;
import progress.message.zclient.Connection;

public interface IStompSession
{
    StompClientConnection getClientConnection();

    Connection getClientSessionConnection();

    /**
     * Unlike connect, restore declares no IOException, so a caller gets no checked failure from
     * it.
     */
    void restore(StompBrokerConnection connection, String username, String password);

    void connect(StompBrokerConnection stompConnection, String username, String password) throws IOException;

    boolean subscribe(StompDestination destination, String subscriptionId, StompAck ack) throws IOException;

    void unsubscribe(String subscriptionId) throws IOException;

    void confirmDelivery(StompAckMessage ackMessage);

    void stop();

    void start();

    void receive(StompSubscriptionDelivery stompSubscriptionDelivery);

    void close(boolean sessionZclientOnly);

    void send(StompSendMessage sendMessage);

    String getClientId();

    StompBrokerConnection getConnection();

    void setConnection(StompBrokerConnection conn);

    void dropConnection();
}
