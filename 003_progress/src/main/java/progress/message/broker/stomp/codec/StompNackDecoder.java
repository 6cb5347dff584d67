/*
 * Decodes a NACK frame into a StompNackMessage through the shared decoding in StompDemuxDecoder
 * alone, with no checks of its own.
 */
package progress.message.broker.stomp.codec;

import org.springframework.messaging.Message;

import progress.message.broker.stomp.proto.StompNackMessage;

class StompNackDecoder extends StompDemuxDecoder<StompNackMessage>
{
  StompNackDecoder(Message<byte[]> byteMessage) {
    super(StompNackMessage.class, byteMessage);
  }

  @Override
  StompNackMessage decode()
  {
    return super.decode();
  }
}
