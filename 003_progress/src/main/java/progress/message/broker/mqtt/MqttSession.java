package progress.message.broker.mqtt;

import progress.message.broker.mqtt.proto.MessageIdMessage;
import progress.message.broker.mqtt.proto.MqttLastWillTestament;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.MqttSubscription;
import progress.message.broker.mqtt.proto.PublishMessage;
import progress.message.zclient.Envelope;

/**
 * Broker-side MQTT session of one client id. Its connection can be replaced when a client resumes
 * a session (clean session off), so one session can outlive a single connection.
 */
public interface MqttSession
{
    /**
     * The client id the session belongs to; it stays the same across every connection that resumes
     * the session.
     */
    String getClientId();

    /**
     * The connection now carrying the session; after a resume this is the newest one, not the one
     * the session started on.
     */
    MqttBrokerConnection getConnection();

    /**
     * Subscribes to a topic filter, replacing an existing subscription to the same filter.
     * @return the QoS granted, or FAILURE
     */
    MqttQoS subscribe(MqttSubscription subscription);

    /**
     * Removes the subscription to exactly this filter string; a filter with no subscription is
     * left alone, which lets subscribe call it to replace one.
     */
    void unsubscribe(String topicFilter);

    /** Publishes a PUBLISH from the client; QoS 1 and 2 are acknowledged once the broker has it. */
    void publish(PublishMessage message);

    /** Publishes the will of a connection that ended without DISCONNECT. */
    void publishWill(MqttLastWillTestament will);

    /** Sends the PUBACK or PUBREC of a client PUBLISH to the client. */
    void ackPublish(MessageIdMessage ackMessage);

    /** Handles the PUBREL that ends a QoS 2 PUBLISH of the client: answers PUBCOMP. */
    void releasePublish(MessageIdMessage pubRelMessage);

    /** Handles PUBACK (QoS 1) or PUBCOMP (QoS 2) from the client: the delivery is complete. */
    void confirmDelivery(MessageIdMessage ackMessage);

    /** Handles PUBREC from the client for a QoS 2 delivery: answers PUBREL. */
    void deliveryReceived(MessageIdMessage pubRecMessage);

    /** Passes a message consumed for a subscription on to the client at the given QoS. */
    void receive(Envelope envelope, MqttQoS qos);

    /**
     * @param remove true to tear the session down, false to only stop it until the client
     *               resumes it
     */
    void close(boolean remove);

    /** The broker dropped the session's internal connection: closes the client and the session. */
    void dropConnection();
}
