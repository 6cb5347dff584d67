package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.PubRelMessage;
import progress.message.util.server.IByteBuffer;

/**
 * PUBREL decoder. Unlike the other message-id packets its fixed header flags are 0010.
 */
class PubRelDecoder extends DemuxDecoder<PubRelMessage>
{
  @Override
  PubRelMessage decode(IByteBuffer in) throws EOFException
  {
    PubRelMessage message = new PubRelMessage();
    // Null is passed on whenever the common header is not decoded.
    if (!decodeCommonHeader(message, 0x02, in)) {
      return null;
    }
    // A two-byte big-endian id in the range 0..65535, matching the QoS 2 PUBLISH being released.
    message.setMessageId(in.readUnsignedShort());
    return message;
  }
}
