/*
 * Decodes ACK frames into StompAckMessage objects; its decode override adds nothing to the shared
 * StompDemuxDecoder header and payload handling.
 */
package progress.message.broker.stomp.codec;

import org.springframework.messaging.Message;

import progress.message.broker.stomp.proto.StompAckMessage;

class StompAckDecoder extends StompDemuxDecoder<StompAckMessage> {

  StompAckDecoder(Message<byte[]> byteMessage) {
    super(StompAckMessage.class, byteMessage);
  }

  @Override
  StompAckMessage decode() {
    return super.decode();
  }

}
