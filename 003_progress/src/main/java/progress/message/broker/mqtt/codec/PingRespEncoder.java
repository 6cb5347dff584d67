package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.PingRespMessage;
import progress.message.util.server.IByteBuffer;

/**
 * PINGRESP has no variable header and no payload, so the message's fields are never read.
 */
class PingRespEncoder extends DemuxEncoder<PingRespMessage>
{
  @Override
  protected void encode(PingRespMessage message, IByteBuffer out)
  {
    // Type 13 in the high nibble, followed by a remaining length of zero.
    out.writeByte(0xd0);
    out.writeByte(0);
  }
}
