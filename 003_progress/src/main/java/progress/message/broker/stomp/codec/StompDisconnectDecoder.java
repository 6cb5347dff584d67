/*
 * Decodes DISCONNECT frames into StompDisconnectMessage using only the shared StompDemuxDecoder
 * handling, with no extra checks.
 */
package progress.message.broker.stomp.codec;

import org.springframework.messaging.Message;

import progress.message.broker.stomp.proto.StompDisconnectMessage;

class StompDisconnectDecoder extends StompDemuxDecoder<StompDisconnectMessage> {

  StompDisconnectDecoder(Message<byte[]> byteMessage) {
    super(StompDisconnectMessage.class, byteMessage);
  }

}
