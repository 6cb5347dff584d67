/*
 * Builds the CONNECTED reply frame from a CONNECTED header accessor with version 1.2 and an empty
 * payload; no field of the given message is read.
 */
package progress.message.broker.stomp.codec;

import org.springframework.messaging.Message;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.GenericMessage;

import progress.message.broker.stomp.proto.StompConnectedMessage;

class StompConnectedEncoder extends StompDemuxEncoder<StompConnectedMessage> {
  @Override
  protected Message<byte[]> encode(StompConnectedMessage stompMessage) {
    StompHeaderAccessor headerAccessor = StompHeaderAccessor.create(StompCommand.CONNECTED);
    // Only support version 1.2
    headerAccessor.setVersion("1.2");
    byte[] payload = new byte[0];
    // The cast only narrows the generic type, since the payload is already a byte array.
    return (Message<byte[]>) new GenericMessage<>(payload, headerAccessor.getMessageHeaders());
  }
}
