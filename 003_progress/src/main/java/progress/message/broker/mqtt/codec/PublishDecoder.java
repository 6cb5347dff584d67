package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.MqttTopic;
import progress.message.broker.mqtt.proto.PublishMessage;
import progress.message.util.server.IByteBuffer;

/**
 * PUBLISH decoder: topic name, a message id when QoS is above 0, and the rest of the frame as
 * payload.
 */
class PublishDecoder extends DemuxDecoder<PublishMessage>
{
  @Override
  PublishMessage decode(IByteBuffer in) throws EOFException
  {
    PublishMessage message = new PublishMessage();
    // No expected flags are passed, because in PUBLISH the flag bits carry DUP, QoS and RETAIN.
    if (!decodeCommonHeader(message, in)) {
      return null;
    }

    // Marks the start of the variable header, so the bytes used by the topic and id can be
    // measured.
    final int start = in.countRead();
    String topic = MqttCodecUtils.decodeString(in);
    if (topic == null) {
      throw new MqttException("Malformed PUBLISH: topic name runs past the frame");
    }
    // The MqttTopic constructor throws MqttException for an empty name, a wildcard or a NUL
    // character.
    message.setTopic(new MqttTopic(topic));

    if (message.getQos() != MqttQoS.AT_MOST_ONCE) {
      message.setMessageId(in.readUnsignedShort());
    }

    // For example, remaining length 20, topic "a/b" (2 + 3 bytes) and a message id (2 bytes) leave
    // a payload of 13.
    int payloadSize = message.getRemainingLength() - (in.countRead() - start);
    if (payloadSize < 0) {
      throw new MqttException("Malformed PUBLISH: variable header longer than the frame");
    }
    byte[] payload = new byte[payloadSize];
    in.read(payload);
    message.setPayload(payload);

    return message;
  }
}
