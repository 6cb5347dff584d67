/*
 * Carries the id of the subscription that an UNSUBSCRIBE frame ends; this id is its only field and
 * is read and written through IStompSubscriptionHolder.
 */
package progress.message.broker.stomp.proto;

import org.springframework.messaging.simp.stomp.StompCommand;

public class StompUnsubscribeMessage extends StompClientMessage implements IStompSubscriptionHolder {
    // header ->
    private String subscriptionId;
    // header <-

    public StompUnsubscribeMessage() {
        super(StompCommand.UNSUBSCRIBE);
    }

    @Override
    public String toString() {
        // The id prints as null when it was never set.
        return "UNSUBSCRIBE: [" + getSubscriptionId() + "]";
    }

    @Override
    public String getSubscriptionId() {
        return this.subscriptionId;
    }

    @Override
    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
}
