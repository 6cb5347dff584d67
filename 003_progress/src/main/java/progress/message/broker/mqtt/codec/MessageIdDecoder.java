/*
 * Shared decoder for packets whose body is only a message ID. Subclasses pick the concrete message
 * type through createMessage.
 */
package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.MessageIdMessage;
import progress.message.util.server.IByteBuffer;

abstract class MessageIdDecoder extends DemuxDecoder<MessageIdMessage>
{
  /**
   * Supplies the message that the header and ID are decoded into.
   */
  protected abstract MessageIdMessage createMessage();
  @Override
  MessageIdMessage decode(IByteBuffer in) throws EOFException
  {
    MessageIdMessage message = createMessage();

    if (!decodeCommonHeader(message, 0, in)) {
      return null;
    }

    // The ID is read as an unsigned 16-bit value, from 0 to 65535.
    message.setMessageId(in.readUnsignedShort());

    return message;
  }

}
