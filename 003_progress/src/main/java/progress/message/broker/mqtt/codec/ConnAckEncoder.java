/*
 * Writes a four-byte CONNACK packet: type byte 0x20 with the message flags, remaining length 2,
 * the acknowledge-flags byte and the return code.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.ConnAckMessage;
import progress.message.util.server.IByteBuffer;

/**
 * CONNACK encoder
 */
class ConnAckEncoder extends DemuxEncoder<ConnAckMessage>
{

  @Override
  protected void encode(ConnAckMessage message, IByteBuffer out)
  {
    // Dup, QoS and retain bits fill the low nibble of the type byte.
    byte flags = MqttCodecUtils.encodeFlags(message);
    // fixed start byte
    out.writeByte(0x20 | flags);

    // remaining length
    out.merge(MqttCodecUtils.encodeRemainingLength(2));

    // Bit 0 carries session-present; the other bits stay zero.
    byte connAckFlags = 0;
    if (message.isSessionPresent())
    {
      connAckFlags |= 0x01;
    }
    out.writeByte(connAckFlags);

    out.writeByte(message.getReturnCode());
  }

}
