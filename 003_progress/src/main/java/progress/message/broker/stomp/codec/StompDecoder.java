/*
 * Turns a Spring STOMP byte message into a protocol message. decode reads the command header,
 * getDecoder picks the decoder for that command, and the chosen decoder's decode does the work.
 * Null input returns null, and a command with no decoder raises StompException.
 */
package progress.message.broker.stomp.codec;

import org.springframework.messaging.Message;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;

import progress.message.broker.stomp.proto.StompException;
import progress.message.broker.stomp.proto.StompMessage;

public class StompDecoder {
  static StompDemuxDecoder getDecoder(StompCommand cmd, Message<byte[]> byteMessage) {
    switch (cmd) {
      // CONNECT and STOMP share one decoder, which picks the message subtype from the command.
      case CONNECT:
      case STOMP:
        return new StompConnectDecoder(byteMessage);
      case DISCONNECT:
        return new StompDisconnectDecoder(byteMessage);
      case SUBSCRIBE:
        return new StompSubscribeDecoder(byteMessage);
      case UNSUBSCRIBE:
        return new StompUnsubscribeDecoder(byteMessage);
      case SEND:
        return new StompSendDecoder(byteMessage);
      case ACK:
        return new StompAckDecoder(byteMessage);
      case NACK:
        return new StompNackDecoder(byteMessage);
      // Commands the broker only sends, such as MESSAGE, RECEIPT or ERROR, land here and end up as
      // a StompException in decode.
      default:
        return null;
    }
  }

  public static StompMessage decode(Message<byte[]> byteMessage) throws StompException {
    if (byteMessage == null)
      return null;

    // A message with no command header makes getCommand return null; no decoder is looked up for
    // it, so it reaches the null check below.
    StompCommand messageType = StompHeaderAccessor.getCommand(byteMessage.getHeaders());
    StompDemuxDecoder decoder = messageType == null ? null : getDecoder(messageType, byteMessage);
    if (decoder == null) {
      throw new StompException("Can't find any suitable decoder for message type = "
          + messageType);
    }

    return decoder.decode();
  }
}
