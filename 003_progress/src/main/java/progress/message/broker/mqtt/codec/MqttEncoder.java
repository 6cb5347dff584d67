package progress.message.broker.mqtt.codec;

import java.util.HashMap;
import java.util.Map;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;

/**
 * Turns the packets the broker sends to a client into wire bytes, picking a per-type encoder from
 * a fixed table.
 */
public class MqttEncoder
{
  /**
   * Filled once in the static block below and only read afterwards.
   */
  private static final Map<Byte, DemuxEncoder> m_encoderMap = new HashMap<>();

  static
  {
    // One instance serves types 4, 5, 6, 7 and 11 (PUBACK, PUBREC, PUBREL, PUBCOMP, UNSUBACK). In
    // MQTT 3.1.1 each of them carries only a message id after the fixed header.
    MessageIdEncoder messageIdEncoder = new MessageIdEncoder();
    m_encoderMap.put((byte) 2, new ConnAckEncoder());
    m_encoderMap.put((byte) 3, new PublishEncoder());
    m_encoderMap.put((byte) 4, messageIdEncoder);
    m_encoderMap.put((byte) 5, messageIdEncoder);
    m_encoderMap.put((byte) 6, messageIdEncoder);
    m_encoderMap.put((byte) 7, messageIdEncoder);
    m_encoderMap.put((byte) 9, new SubAckEncoder());
    m_encoderMap.put((byte) 11, messageIdEncoder);
    m_encoderMap.put((byte) 13, new PingRespEncoder());
  }

  private MqttEncoder()
  {
  }

  /**
   * @return a buffer holding the whole frame of the packet
   * @throws MqttException if the broker does not send packets of this type
   */
  @SuppressWarnings("unchecked")
  public static IByteBuffer encode(MqttMessage message)
  {
    // Types with no entry here, such as CONNECT (1), SUBSCRIBE (8) or PINGREQ (12), get null and
    // end in the exception below.
    DemuxEncoder encoder = m_encoderMap.get(message.getMessageType());
    if (encoder == null) {
      throw new MqttException("Can't find any suitable encoder for message type = " + message.getMessageType());
    }
    // Each call writes into a new buffer, so calls share no output state.
    IByteBuffer out = new ByteBuffer();
    encoder.encode(message, out);
    return out;
  }
}
