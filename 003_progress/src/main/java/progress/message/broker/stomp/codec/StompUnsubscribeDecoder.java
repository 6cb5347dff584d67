/*
 * Decodes an UNSUBSCRIBE frame into a StompUnsubscribeMessage using only the shared decoding of
 * StompDemuxDecoder.
 */
package progress.message.broker.stomp.codec;

import org.springframework.messaging.Message;

import progress.message.broker.stomp.proto.StompUnsubscribeMessage;

class StompUnsubscribeDecoder extends StompDemuxDecoder<StompUnsubscribeMessage>
{
  StompUnsubscribeDecoder(Message<byte[]> byteMessage) {
    super(StompUnsubscribeMessage.class, byteMessage);
  }

  @Override
  StompUnsubscribeMessage decode()
  {
    return super.decode();
  }
}
