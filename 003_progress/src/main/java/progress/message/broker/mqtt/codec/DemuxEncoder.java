package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.util.server.IByteBuffer;

/**
 * Each subclass writes one whole MQTT frame, fixed header included, into the output buffer.
 */
abstract class DemuxEncoder<T extends MqttMessage>
{

  /**
   * encode a mqtt message to the output buffer.
   * @param msg the mqtt message
   * @param out the output buffer
   */
  protected abstract void encode(T msg, IByteBuffer out);

}
