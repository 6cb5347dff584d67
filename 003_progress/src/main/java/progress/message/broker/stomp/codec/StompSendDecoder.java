/*
 * Decodes a SEND frame. After the shared decoding, it requires a destination header and a
 * non-empty body, and it turns the destination string into a StompDestination.
 */
package progress.message.broker.stomp.codec;

import org.springframework.messaging.Message;

import progress.message.broker.stomp.proto.StompDestination;
import progress.message.broker.stomp.proto.StompException;
import progress.message.broker.stomp.proto.StompSendMessage;
import progress.message.util.StringUtil;

class StompSendDecoder extends StompDemuxDecoder<StompSendMessage>
{
  StompSendDecoder(Message<byte[]> byteMessage) {
    super(StompSendMessage.class, byteMessage);
  }

  @Override
  StompSendMessage decode()
  {
    StompSendMessage message = super.decode();

    String destination = getByteMsgHeaders().getDestination();
    // The destination is checked before the body, so a frame missing both reports the missing
    // destination.
    if (StringUtil.isNullOrEmpty(destination)) {
      throw new StompException("SEND message mandatory [destination] header is not set");
    }
    // Wildcards are allowed here; the constructor throws StompException for any value not starting
    // with /topic/ or /queue/.
    message.setDestination(new StompDestination(destination,true));
    
    // A body of one zero byte also counts as empty under isContentEmpty.
    if (message.isContentEmpty()) {
      throw new StompException("SEND message mandatory [non-empty payload] is not set");
    }
    return message;
  }
}
