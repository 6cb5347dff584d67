package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.PublishMessage;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;

/**
 * PUBLISH encoder
 */
class PublishEncoder extends DemuxEncoder<PublishMessage>
{
  @Override
  protected void encode(PublishMessage message, IByteBuffer out)
  {
    // Topic, id and payload are built first so that their total length is known before the
    // remaining length is written.
    IByteBuffer variableHeaderBuff = new ByteBuffer();
    try {
      variableHeaderBuff.merge(MqttCodecUtils.encodeString(message.getTopic().getName()));
      // QoS 0 packets carry no message id.
      if (message.getQos() != MqttQoS.AT_MOST_ONCE) {
        variableHeaderBuff.writeUnsignedShort(message.getMessageId());
      }
      variableHeaderBuff.write(message.getPayload());

      // 0x30 puts type 3 in the high nibble; the low nibble takes the DUP, QoS and RETAIN flags.
      out.writeByte(0x30 | MqttCodecUtils.encodeFlags(message));
      out.merge(MqttCodecUtils.encodeRemainingLength(variableHeaderBuff.countUnread()));
      out.merge(variableHeaderBuff);
    }
    finally {
      // Runs even when encoding throws.
      variableHeaderBuff.clear();
    }
  }
}
