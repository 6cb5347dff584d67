/*
 * Builds the Spring message for a STOMP ERROR frame from an error message's content, labelled as
 * text/plain.
 */
package progress.message.broker.stomp.codec;

import org.springframework.messaging.Message;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.util.MimeType;

import progress.message.broker.stomp.proto.StompErrorMessage;

class StompErrorEncoder extends StompDemuxEncoder<StompErrorMessage>
{
  @Override
  protected Message<byte[]> encode(StompErrorMessage message) {
    StompHeaderAccessor accessor = StompHeaderAccessor.create(StompCommand.ERROR);
    // getContent never returns null, so an error with no content becomes an empty body with
    // content-length 0.
    byte[] payload = message.getContent();
    accessor.setContentType(MimeType.valueOf("text/plain"));
    accessor.setContentLength(message.getContent().length);
    return new GenericMessage<>(payload, accessor.getMessageHeaders());
  }
}
