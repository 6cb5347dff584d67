/*
 * Base for encoders that turn one protocol message type into a Spring byte-array STOMP frame.
 */
package progress.message.broker.stomp.codec;

import org.springframework.messaging.Message;

import progress.message.broker.stomp.proto.StompMessage;

abstract class StompDemuxEncoder<T extends StompMessage> {
  protected abstract Message<byte[]> encode(T stompMessage);
}
