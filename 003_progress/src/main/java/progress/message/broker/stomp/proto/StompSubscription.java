/*
 * An active subscription whose id, ack mode and topic filter are fixed at construction.
 */
package progress.message.broker.stomp.proto;

import progress.message.broker.protocol.codec.TopicValidator;

public class StompSubscription {
    private String id;
    private StompAck ack;
    private String topicFilter;
    
    public StompSubscription(String subscriptionId, StompAck ackMode, String topicFilter) {
        // Validation runs before any field is set, so a filter rejected with an exception produces
        // no object.
        TopicValidator.validate(topicFilter, true);
        
        this.id = subscriptionId;
        this.ack = ackMode;
        this.topicFilter = topicFilter;
    }

    public StompAck getAck() {
        return ack;
    }
    
    public String getId() {
        return id;
    }
    
    public String getTopicFilter(){
        return topicFilter;
    }
    
    @Override
    public String toString() {
        return getTopicFilter();
    }    
}
