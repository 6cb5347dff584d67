/*
 * Turns a broker-side STOMP message into wire bytes in two stages. First, a static table keyed by
 * STOMP command picks a per-command encoder, which builds a Spring Message holding the headers and
 * payload. Then Spring's own STOMP encoder serializes that message into a frame, and the bytes are
 * wrapped in the broker's buffer type.
 */
package progress.message.broker.stomp.codec;

import java.util.HashMap;
import java.util.Map;

import org.springframework.messaging.Message;
import org.springframework.messaging.simp.stomp.StompCommand;

import progress.message.broker.stomp.proto.StompException;
import progress.message.broker.stomp.proto.StompMessage;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;

public class StompEncoder
{
  /**
   * Filled once in the static block and only read afterwards. Only CONNECTED, ERROR, RECEIPT and
   * MESSAGE have entries, so any other command fails in getByteMessage.
   */
  private static Map<StompCommand, StompDemuxEncoder> m_encoderMap = new HashMap<>();

  static
  {
    m_encoderMap.put(StompCommand.CONNECTED, new StompConnectedEncoder());
    m_encoderMap.put(StompCommand.ERROR, new StompErrorEncoder());
    m_encoderMap.put(StompCommand.RECEIPT, new StompReceiptEncoder());
    m_encoderMap.put(StompCommand.MESSAGE, new StompMessageMessageEncoder());
  }
  
 
  public static IByteBuffer encode(StompMessage msg) throws StompException
  {
    // possible exception are not handled here: encoder(s) either return valid result or throw some exception 
    Message<byte[]> byteMessage = StompEncoder.getByteMessage(msg);
    
    // A new Spring encoder is created on every call, so calls share no encoder state.
    org.springframework.messaging.simp.stomp.StompEncoder springStompEncoder
        = new org.springframework.messaging.simp.stomp.StompEncoder();
    
    byte[] bytes = springStompEncoder.encode(byteMessage);
    
    return new ByteBuffer(bytes);
  }

  public static Message<byte[]> getByteMessage(StompMessage message) {
    // The key is the command the message was constructed with; a missing entry raises
    // StompException instead of returning null.
    StompDemuxEncoder encoder = m_encoderMap.get(message.getMessageType());
    if (encoder == null) {
      throw new StompException("Can't find any suitable decoder for message type = " + message.getMessageType());
    }
    return encoder.encode(message);
  }
}
