package progress.message.broker.stomp.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.springframework.messaging.Message;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.MessageBuilder;
import progress.message.broker.stomp.proto.StompDestination;
import progress.message.broker.stomp.proto.StompException;
import progress.message.broker.stomp.proto.StompMessageMessage;

class StompCodecTest
{
    @Test
    void aFrameWithoutCommandIsAStompError()
    {
        // A heartbeat accessor carries no STOMP command, so this one-newline frame reaches the
        // decoder without one.
        StompHeaderAccessor heartbeat = StompHeaderAccessor.createForHeartbeat();
        Message<byte[]> frame = MessageBuilder.createMessage(new byte[] {'\n'}, heartbeat.getMessageHeaders());
        assertThrows(StompException.class, () -> StompDecoder.decode(frame));
    }

    @Test
    void aHeaderWithTwoValuesGoesOutWithBoth()
    {
        StompMessageMessage m = new StompMessageMessage();
        // Two values under one header name; the assertion expects both to come out, in the order
        // given.
        m.setCustomHeader("colour", Arrays.asList("red", "blue"));
        m.setDestination(new StompDestination("/queue/Q", false));
        // An empty body, so only the headers matter to the frame.
        m.setContent(new byte[0]);
        Message<byte[]> frame = StompEncoder.getByteMessage(m);
        assertEquals(Arrays.asList("red", "blue"), StompHeaderAccessor.wrap(frame).getNativeHeader("colour"));
    }
}
