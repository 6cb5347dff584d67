/*
 * Builds the Spring message for a STOMP MESSAGE frame. It copies the custom headers as native
 * headers, then sets the message-id, subscription, destination and ack headers.
 */
package progress.message.broker.stomp.codec;

import java.util.List;
import java.util.Map;

import org.springframework.messaging.Message;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.GenericMessage;

import progress.message.broker.stomp.proto.StompMessageMessage;

class StompMessageMessageEncoder extends StompDemuxEncoder<StompMessageMessage>
{
  @Override
  protected Message<byte[]> encode(StompMessageMessage message) {
    StompHeaderAccessor accessor = StompHeaderAccessor.create(StompCommand.MESSAGE);

    Map<String, List<String>> customHeaders = message.getCustomHeaders();
    // A header with several values is added once per value, so a list of two values yields two
    // native entries with the same name.
    if (customHeaders != null && !customHeaders.isEmpty()) {
      for (Map.Entry<String, List<String>> e : customHeaders.entrySet()) {
        for (String v : e.getValue()) {
          accessor.addNativeHeader(e.getKey(), v);
        }
      }
    }
    accessor.setMessageId(message.getMessageId());
    accessor.setSubscriptionId(message.getSubscriptionId());
    // The destination is written back as prefix plus name: type "/queue/" with name "orders" is
    // sent as "/queue/orders". getDestination must be non-null here.
    accessor.setDestination(message.getDestination().getDefinition());
    accessor.setAck(message.getAckId());
    
    byte[] payload = message.getContent();
    
    return new GenericMessage<>(payload, accessor.getMessageHeaders());
  }
}
