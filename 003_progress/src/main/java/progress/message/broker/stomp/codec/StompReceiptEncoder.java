/*
 * Builds the Spring message for a STOMP RECEIPT frame, which echoes the message's receipt value as
 * the receipt-id header.
 */
package progress.message.broker.stomp.codec;

import org.springframework.messaging.Message;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.GenericMessage;

import progress.message.broker.stomp.proto.StompReceiptMessage;

class StompReceiptEncoder extends StompDemuxEncoder<StompReceiptMessage>
{
  @Override
  protected Message<byte[]> encode(StompReceiptMessage message) {
    StompHeaderAccessor accessor = StompHeaderAccessor.create(StompCommand.RECEIPT);
    accessor.setReceiptId(message.getReceipt());
    // RECEIPT frames carry no body, so an empty array is passed instead of null.
    byte[] payload = new byte[0];
    return new GenericMessage<>(payload, accessor.getMessageHeaders());
  }
}
