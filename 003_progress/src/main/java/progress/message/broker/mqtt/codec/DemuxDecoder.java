package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.util.server.IByteBuffer;

/**
 * Each subclass reads one whole MQTT frame of its packet type. decode returns null, having
 * consumed nothing, while the frame has not fully arrived.
 */
abstract class DemuxDecoder<T extends MqttMessage>
{
  abstract T decode(IByteBuffer in) throws EOFException;

  /**
   * Reads the fixed header into the message (dup, QoS, retain, remaining length), checking that
   * its flags are exactly expectedFlags.
   * @return false when the frame is not complete yet
   */
  protected boolean decodeCommonHeader(T message, int expectedFlags, IByteBuffer in) throws EOFException
  {
    // Boxed, because the other overload passes null to mean that any flags are accepted.
    return decodeCommonHeader(message, Integer.valueOf(expectedFlags), in);
  }

  /**
   * Reads the fixed header into the message without checking its flags.
   * @return false when the frame is not complete yet
   */
  protected boolean decodeCommonHeader(T message, IByteBuffer in) throws EOFException
  {
    return decodeCommonHeader(message, null, in);
  }

  private boolean decodeCommonHeader(T message, Integer expectedFlags, IByteBuffer in) throws EOFException
  {
    // Checked before any byte is read.
    if (!MqttCodecUtils.checkHeaderAvailability(in)) {
      return false;
    }
    byte h1 = in.readByte();
    // A header byte of 0x32 gives type 3 with flags 0x2.
    byte messageType = (byte) ((h1 & 0xf0) >> 4);
    if (messageType != message.getMessageType()) {
      throw new MqttException("Expected packet type " + message.getMessageType() + ", got " + messageType);
    }
    int flags = h1 & 0x0f;
    // A null expectedFlags skips this check.
    if (expectedFlags != null && flags != expectedFlags.intValue()) {
      throw new MqttException("Invalid fixed header flags " + flags + " for " + message);
    }
    message.setDupFlag((flags & 0x08) == 0x08);
    // Bits 3 to 0 are DUP, QoS (two bits) and retain, so flags 0xB (1011) gives DUP set, QoS 1 and
    // retain set.
    message.setQos(MqttQoS.valueOf((byte) ((flags & 0x06) >> 1)));
    message.setRetainFlag((flags & 0x01) == 0x01);
    // Read last, because the variable header follows it.
    message.setRemainingLength(MqttCodecUtils.decodeRemainingLenght(in));
    return true;
  }
}
