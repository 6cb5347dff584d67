package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.PingReqMessage;
import progress.message.util.server.IByteBuffer;

/**
 * PINGREQ carries nothing beyond the fixed header.
 */
class PingReqDecoder extends DemuxDecoder<PingReqMessage>
{
  @Override
  PingReqMessage decode(IByteBuffer in) throws EOFException
  {
    PingReqMessage message = new PingReqMessage();
    // PINGREQ flags must be 0000. Null is passed on whenever the common header is not decoded.
    if (!decodeCommonHeader(message, 0, in)) {
      return null;
    }
    return message;
  }
}
