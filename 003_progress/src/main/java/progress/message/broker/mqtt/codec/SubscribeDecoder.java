package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.MqttSubscription;
import progress.message.broker.mqtt.proto.SubscribeMessage;
import progress.message.util.server.IByteBuffer;

/**
 * SUBSCRIBE decoder: a message id followed by pairs of topic filter and requested QoS.
 */
class SubscribeDecoder extends DemuxDecoder<SubscribeMessage>
{
  @Override
  SubscribeMessage decode(IByteBuffer in) throws EOFException
  {
    SubscribeMessage message = new SubscribeMessage();
    // The fixed header flags of SUBSCRIBE are always 0010.
    if (!decodeCommonHeader(message, 0x02, in)) {
      return null;
    }

    // Counting starts before the message id, so the id's 2 bytes count toward the remaining
    // length.
    final int start = in.countRead();
    message.setMessageId(in.readUnsignedShort());
    int readed = in.countRead() - start;
    // Reads filter and QoS pairs until the bytes consumed reach the remaining length from the
    // fixed header.
    while (readed < message.getRemainingLength()) {
      String topicFilter = MqttCodecUtils.decodeString(in);
      // At least one byte must be left after the filter for its requested QoS byte.
      if (topicFilter == null || in.countUnread() < 1) {
        throw new MqttException("Malformed SUBSCRIBE: topic filter runs past the frame");
      }
      byte requested = in.readByte();
      // The upper 6 bits of the requested QoS byte are reserved and must be 0.
      if ((requested & 0xFC) != 0) {
        throw new MqttException("Invalid requested QoS byte = " + requested + " for " + topicFilter);
      }
      // Filters are kept in the order received, which is the order of the SUBACK return codes.
      message.addSubscription(new MqttSubscription(MqttQoS.valueOf(requested), topicFilter));
      readed = in.countRead() - start;
    }

    // A frame with remaining length 2 holds only the id, so the loop never runs and this rejects
    // it.
    if (message.subscriptions().isEmpty()) {
      throw new MqttException("Subscribe MUST have got at least one topic filter");
    }
    return message;
  }
}
