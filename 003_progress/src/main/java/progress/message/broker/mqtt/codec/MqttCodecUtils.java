package progress.message.broker.mqtt.codec;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;

/**
 * MQTT codec utilities.
 */
public class MqttCodecUtils {

  /**
   * Anything above this is refused, even though the 2-byte length prefix can hold no more than
   * 65535.
   */
  private static final int MAX_STRING_LEN = 65536;

  /**
   * read the message type from the first header byte without consuming it.
   * @param in the buffer to read from
   * @return the message type, or 0 if the buffer is empty
   * @throws EOFException if the buffer EOF is reached
   */
  public static byte readMessageType(IByteBuffer in) throws EOFException {
    // have at least 1 byte to start decoding
    if (in.countUnread() < 1) {
      return 0;
    }

    // The read position is reset to this mark below, so the type byte is still there for the
    // decoder.
    in.markRead();

    byte h1 = in.readByte();
    byte messageType = (byte) ((h1 & 0xf0) >> 4);

    in.gotoMarkedRead();

    return messageType;
  }

  /**
   * check whether the content of the given input buffer is large enough to start the decoding process.
   * @param in the buffer to check
   * @return true if the buffer content is ok
   * @throws EOFException if the buffer EOF is reached
   */
  public static boolean checkHeaderAvailability(IByteBuffer in) throws EOFException {
    // at least one byte should be available to start decoding
    if (in.countUnread() < 1) {
      return false;
    }

    in.markRead();

    // byte 1 is the header
    in.skipBytes(1);

    // Returns -1 when the length bytes are cut off, which is reported as not yet available rather
    // than an error.
    int remainingLength = decodeRemainingLenght(in);
    if (remainingLength == -1) {
      in.gotoMarkedRead();
      return false;
    }

    // check that the whole remaining length is available
    if (in.countUnread() < remainingLength) {
      in.gotoMarkedRead();
      return false;
    }

    // Always goes back to the mark, so a decoder later reads the frame from its first byte.
    in.gotoMarkedRead();

    return true;
  }

  /**
   * decode remaining length
   * @param in the buffer that containing the remaining length to decode
   * @return the total remaining length or -1 if the buffer ran out of bytes
   * @throws EOFException if the buffer EOF is reached
   */
  public static int decodeRemainingLenght(IByteBuffer in) throws EOFException {
    int multiplier = 1;
    int value = 0;
    int numBytes = 0;
    byte digit;
    do {
      // At most 4 length bytes are allowed; a fifth continuation is an encoding error.
      if (numBytes == 4) {
        throw new MqttException("Invalid remaining length encoding");
      }

      if (in.countUnread() < 1) {
        return -1;
      }

      digit = in.readByte();
      numBytes++;
      // Little-endian base-128 with bit 7 as the continuation flag: bytes 0xC1 0x02 give 65 +
      // 2*128 = 321.
      value += (digit & 127) * multiplier;
      multiplier *= 128;
    } while ((digit & 128) != 0);

    return value;
  }

  /**
   * encode the total remaining length with the MQTT algorithm.
   * @param valueParam the value to encode
   * @return the encoded buffer
   */
  public static IByteBuffer encodeRemainingLength(int valueParam) {
    int value = valueParam;
    IByteBuffer encoded = new ByteBuffer(2);
    byte digit;
    do {
      // 321 is written as 0xC1 0x02; lengths up to 127 take a single byte.
      digit = (byte) (value % 128);
      value = value / 128;
      if (value > 0) {
        digit |= 0x80;
      }
      encoded.writeByte(digit);
    } while (value > 0);

    return encoded;
  }

  /**
   * read string length and the string.
   * @param in the buffer to decode
   * @return the decoded string
   * @throws EOFException if the buffer EOF is reached
   */
  public static String decodeString(IByteBuffer in) throws EOFException, MqttException {
    if (in.countUnread() < 2) {
      return null;
    }
    int strLen = in.readUnsignedShort();
    // readUnsignedShort yields 0 to 65535, so this branch is not reached for well-formed reads.
    if (strLen < 0) {
      // invalid strlen
      throw new MqttException("Invalid string length = " + strLen);
    }

    // When the string is incomplete, the 2 length bytes have already been consumed even though
    // null is returned.
    if (in.countUnread() < strLen) {
      return null;
    }

    byte[] strRaw = new byte[strLen];
    in.read(strRaw);

    return new String(strRaw, StandardCharsets.UTF_8);
  }

  /**
   * encode a string with special format. MSB LSB + <bytes>.
   * @param str string to encode
   * @return the encoded buffer
   */
  public static IByteBuffer encodeString(String str) throws MqttException {
    byte[] raw = str.getBytes(StandardCharsets.UTF_8);
    if (raw.length > MAX_STRING_LEN) {
      throw new MqttException("Invalid string length = " + raw.length);
    }

    // The length prefix is 2 bytes in big-endian order, followed by the UTF-8 bytes.
    IByteBuffer out = new ByteBuffer(2 + raw.length);
    out.writeUnsignedShort(raw.length);
    out.write(raw);
    return out;
  }

  /**
   * Utility method to define the number of bytes used to encode a message length.
   *
   * @param len the value to be encoded
   * @return the number of bytes required to encode the value
   */
  public static int numBytesToEncode(int len) {
    // Ranges match the 1 to 4 byte remaining-length encoding; the top value 268435455 is 2^28 - 1.
    if (0 <= len && len <= 127) {
      return 1;
    } else if (128 <= len && len <= 16383) {
      return 2;
    } else if (16384 <= len && len <= 2097151) {
      return 3;
    } else if (2097152 <= len && len <= 268435455) {
      return 4;
    } else {
      throw new IllegalArgumentException ("value shoul be in the range [0..268435455]");
    }
  }

  /**
   * encode the message flags taking data from the proper message properties.
   * @param message the source message to encode
   * @return the encoded flags ready to be concatenated on the fixed header
   */
  public static byte encodeFlags(MqttMessage message) {
    byte flags = 0;

    if (message.isDupFlag()) {
      flags |= 0x08;
    }
    if (message.isRetainFlag()) {
      flags |= 0x01;
    }
    MqttQoS qos = message.getQos();
    if (qos != null) {
      int qosOrdinal = qos.ordinal();
      // QoS uses its ordinal in bits 1–2, so the enum order has to stay 0, 1, 2.
      flags |= (qosOrdinal & 0x03) << 1;
    }

    return flags;
  }
}
