package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.SubAckMessage;
import progress.message.util.server.IByteBuffer;

/**
 * SUBACK encoder: the message id of the SUBSCRIBE, then one return code per topic filter.
 */
class SubAckEncoder extends DemuxEncoder<SubAckMessage>
{
  @Override
  protected void encode(SubAckMessage message, IByteBuffer out)
  {
    // 0x90 puts type 9 in the high nibble.
    out.writeByte(0x90 | MqttCodecUtils.encodeFlags(message));
    // Two id bytes plus one return code byte per filter, so three filters give 5.
    out.merge(MqttCodecUtils.encodeRemainingLength(2 + message.grantedQos().size()));
    out.writeUnsignedShort(message.getMessageId());
    for (MqttQoS qos : message.grantedQos()) {
      out.writeByte(qos.value());
    }
  }
}
