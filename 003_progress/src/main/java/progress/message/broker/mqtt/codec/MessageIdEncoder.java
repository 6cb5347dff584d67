package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.MessageIdMessage;
import progress.message.util.server.IByteBuffer;

/**
 * Encodes every packet whose body is just the 16-bit message id (PUBACK, PUBREC, PUBREL, PUBCOMP,
 * UNSUBACK); the packet type comes from the message.
 */
class MessageIdEncoder extends DemuxEncoder<MessageIdMessage>
{
  @Override
  protected void encode(MessageIdMessage message, IByteBuffer out)
  {
    // PUBREL carries QoS 1, which encodeFlags turns into the required flags 0010.
    out.writeByte((message.getMessageType() << 4) | MqttCodecUtils.encodeFlags(message));
    // The remaining length is 2, because only the message id follows.
    out.writeByte(2);
    out.writeUnsignedShort(message.getMessageId());
  }
}
