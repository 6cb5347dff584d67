/*
 * Decodes a SUBSCRIBE frame on top of the shared decoding. It requires the id and destination
 * headers, resolves the ack mode, and stores all three on the message.
 */
package progress.message.broker.stomp.codec;

import org.springframework.messaging.Message;

import progress.message.broker.stomp.proto.StompAck;
import progress.message.broker.stomp.proto.StompDestination;
import progress.message.broker.stomp.proto.StompException;
import progress.message.broker.stomp.proto.StompSubscribeMessage;
import progress.message.util.StringUtil;

class StompSubscribeDecoder extends StompDemuxDecoder<StompSubscribeMessage>
{
  StompSubscribeDecoder(Message<byte[]> byteMessage) {
    super(StompSubscribeMessage.class, byteMessage);
  }

  @Override
  StompSubscribeMessage decode()
  {
    StompSubscribeMessage message = super.decode();

    // The checks run in the order id, destination, ack, so the first missing or bad header is the
    // one reported.
    String subscriptionId = getByteMsgHeaders().getFirstNativeHeader("id");
    if (StringUtil.isNullOrEmpty(subscriptionId)) {
      throw new StompException("SUBSCRIBE message mandatory [id] header is not set");
    }
    message.setSubscriptionId(subscriptionId);

    String destinationDefinition= getByteMsgHeaders().getDestination();
    if (StringUtil.isNullOrEmpty(destinationDefinition)) {
      throw new StompException("SUBSCRIBE message mandatory [destination] header is not set");
    }
    // Wildcards are allowed in subscription destinations, so topic names are validated with
    // wildcards permitted.
    StompDestination destination = new StompDestination(destinationDefinition,true);
    message.setDestination(destination);

    
    // A missing or empty ack header means auto. Any value other than the exact strings auto,
    // client or client-individual makes valueOfString throw StompException.
    String ack = getByteMsgHeaders().getAck();
    if (StringUtil.isNullOrEmpty(ack)) {
      // set default ack value
      getStompMessage().setAck(StompAck.AUTO);
    } else {
      StompAck objAck = StompAck.valueOfString(ack);
      getStompMessage().setAck(objAck);
    }

    return message;
  }
}
