/*
 * Decodes a CONNACK packet: the fixed header, then one acknowledge-flags byte and one return-code
 * byte.
 */
package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.ConnAckMessage;
import progress.message.util.server.IByteBuffer;

/**
 * CONNACK decoder.
 *
 */
class ConnAckDecoder extends DemuxDecoder<ConnAckMessage>
{

  @Override
  ConnAckMessage decode(IByteBuffer in) throws EOFException
  {
    ConnAckMessage message = new ConnAckMessage();
    // When the header cannot be decoded, null is returned before the body bytes are read.
    if (!decodeCommonHeader(message, 0, in)) {
      return null;
    }

    // Only bit 0 of the flags byte counts; e.g. 0x01 gives session present, 0x02 gives false.
    boolean sessionPresent = (in.readByte() & 0x01) == 0x01;
    message.setSessionPresent(sessionPresent);
    message.setReturnCode(in.readByte());

    return message;
  }
}
