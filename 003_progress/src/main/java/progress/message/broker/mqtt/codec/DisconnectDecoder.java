/*
 * Decodes a DISCONNECT packet, which carries only the fixed header.
 */
package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.DisconnectMessage;
import progress.message.util.server.IByteBuffer;

class DisconnectDecoder extends DemuxDecoder<DisconnectMessage>{

  @Override
  DisconnectMessage decode(IByteBuffer in) throws EOFException
  {
    DisconnectMessage message = new DisconnectMessage();
    // Returns null when the common header cannot be decoded; nothing else is read.
    if (!decodeCommonHeader(message, 0, in)) {
      return null;
    }

    return message;
  }

}
