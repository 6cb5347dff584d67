/*
 * Writes a two-byte DISCONNECT packet: type 0xE0 with the message flags, then a zero remaining
 * length.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.DisconnectMessage;
import progress.message.util.server.IByteBuffer;

public class DisconnectEncoder extends DemuxEncoder<DisconnectMessage>{

  @Override
  protected void encode(DisconnectMessage msg, IByteBuffer out)
  {
    byte flags = MqttCodecUtils.encodeFlags(msg);
    out.writeByte(0xe0 | flags);
    out.writeByte(0);
  }

}
