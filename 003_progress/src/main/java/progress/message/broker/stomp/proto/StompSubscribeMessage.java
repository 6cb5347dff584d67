/*
 * Holds the parsed fields of a SUBSCRIBE frame: the subscription id, the destination and the ack
 * mode. The id is exposed through IStompSubscriptionHolder, so it can be read the same way as on
 * an UNSUBSCRIBE frame.
 */
package progress.message.broker.stomp.proto;

import org.springframework.messaging.simp.stomp.StompCommand;

public class StompSubscribeMessage extends StompClientMessage implements IStompSubscriptionHolder {
    // header ->
    private String subscriptionId;
    // header <-
    
    private StompDestination destination;
    private StompAck ack;

    public StompSubscribeMessage() {
        super(StompCommand.SUBSCRIBE);
    }

    @Override
    public String getSubscriptionId() {
        return subscriptionId;
    }

    @Override
    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public StompAck getAck() {
        return ack;
    }

    public void setAck(StompAck ack) {
        this.ack = ack;
    }

    public StompDestination getDestination() {
        return destination;
    }

    public void setDestination(StompDestination destination) {
        this.destination = destination;
    }

    @Override
    public String toString() {
        // Fields that were never set print as null.
        return "SUBSCRIBE: " + subscriptionId + ", destination: " + destination + ", ack: " + ack;
    }
}
