/*
 * Builds a CONNECT packet from three scratch buffers. The protocol name, level, connect flags and
 * keep-alive go into one buffer, and the payload fields into another. Both sizes are then summed
 * to write the remaining length, and the whole packet is merged into the output.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.ConnectMessage;
import progress.message.broker.mqtt.proto.MqttVersion;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;

/**
 * CONNECT encoder
 */
public class ConnectEncoder extends DemuxEncoder<ConnectMessage>
{

  @Override
  protected void encode(ConnectMessage message, IByteBuffer out)
  {
    // All three scratch buffers are cleared in the finally block, even if encoding throws.
    IByteBuffer staticHeaderBuff   = new ByteBuffer(10);
    IByteBuffer variableHeaderBuff = new ByteBuffer();
    IByteBuffer buff = new ByteBuffer(12);

    try {
      // The name and level always come from MQTT 3.1.1, whatever version the message holds.
      staticHeaderBuff.merge(MqttCodecUtils.encodeString(MqttVersion.MQTT_3_1_1.getName()));
      staticHeaderBuff.writeByte(MqttVersion.MQTT_3_1_1.getLevel());

      // Bit layout matches the decoder: 0x02 clean session, 0x04 will, bits 3-4 will QoS, 0x20
      // will retain, 0x40 password, 0x80 user.
      byte connectionFlags = 0;

      if (message.isCleanSession()) {
        connectionFlags |= 0x02;
      }

      if (message.isWillFlag()) {
        connectionFlags |= 0x04;
      }

      // The will QoS value is masked to two bits and shifted into bits 3-4; e.g. value 2 gives
      // 0x10.
      connectionFlags |= (message.getWillQos().value() & 0x03) << 3;

      if (message.isWillRetain()) {
        connectionFlags |= 0x20;
      }

      if (message.isPasswordFlag()) {
        connectionFlags |= 0x40;
      }

      if (message.isUserFlag()) {
        connectionFlags |= 0x80;
      }

      staticHeaderBuff.writeByte(connectionFlags);
      staticHeaderBuff.writeUnsignedShort(message.getKeepAlive());

      // With no client ID the payload stays empty, so the will, username and password are left out
      // even when their flags are set.
      if (message.getClientID() != null)
      {
        variableHeaderBuff.merge(MqttCodecUtils.encodeString(message.getClientID()));

        // The will message length is written as an unsigned short before its raw bytes, so a set
        // will flag requires a will topic and a will message.
        if (message.isWillFlag()) {
          variableHeaderBuff.merge(MqttCodecUtils.encodeString(message.getWillTopic().getName()));
          variableHeaderBuff.writeUnsignedShort(message.getWillMessage().length);
          variableHeaderBuff.write(message.getWillMessage());
        }

        // The username is written only when its flag is set and it is non-null; the password can
        // follow only a written username.
        if (message.isUserFlag() && (message.getUsername() != null)) {
          variableHeaderBuff.merge(MqttCodecUtils.encodeString(message.getUsername()));

          if (message.isPasswordFlag() && (message.getPassword() != null)) {
            variableHeaderBuff.merge(MqttCodecUtils.encodeString(message.getPassword()));
          }
        }
      }

      // The two sizes sum to the remaining length. E.g. a four-byte protocol name takes 6 bytes;
      // level, flags and keep-alive bring the header to 10; client ID "ab" adds 4, giving 14.
      int staticHeaderSize = staticHeaderBuff.countUnread();
      int variableHeaderSize = variableHeaderBuff.countUnread();

      // MQTT fixed header
      byte flags = MqttCodecUtils.encodeFlags(message);

      // 0x10 puts the CONNECT type in the high nibble; the message flags fill the low nibble.
      buff.writeByte(0x10 | flags);
      buff.merge(MqttCodecUtils.encodeRemainingLength(staticHeaderSize + variableHeaderSize));
      buff.merge(staticHeaderBuff);
      buff.merge(variableHeaderBuff);

      out.merge(buff);
    }
    finally {
      staticHeaderBuff.clear();
      buff.clear();
      variableHeaderBuff.clear();
    }
  }

}
