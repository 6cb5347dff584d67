package progress.message.broker.mqtt.codec;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

import progress.message.broker.mqtt.proto.MessageIdMessage;
import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.broker.mqtt.proto.PubAckMessage;
import progress.message.broker.mqtt.proto.PubCompMessage;
import progress.message.broker.mqtt.proto.PubRecMessage;
import progress.message.util.server.IByteBuffer;

/**
 * Turns the bytes a client sends into MQTT packets, picking a per-type decoder from a fixed table.
 * Only the packets a client may send to the broker can be decoded.
 */
public class MqttDecoder
{
  /**
   * One decoder per 4-bit packet type, shared through this static table by every connection.
   */
  private static final Map<Byte, DemuxDecoder<? extends MqttMessage>> m_decoderMap = new HashMap<>();

  static
  {
    // Types 2, 9, 11 and 13 (CONNACK, SUBACK, UNSUBACK, PINGRESP) only go from broker to client,
    // so they have no entry.
    m_decoderMap.put((byte) 1, new ConnectDecoder());
    m_decoderMap.put((byte) 3, new PublishDecoder());
    // PUBACK, PUBREC and PUBCOMP share MessageIdDecoder and differ only in the message created;
    // PUBREL has a decoder of its own.
    m_decoderMap.put((byte) 4, new MessageIdDecoder() {
      @Override
      protected MessageIdMessage createMessage() { return new PubAckMessage(); }
    });
    m_decoderMap.put((byte) 5, new MessageIdDecoder() {
      @Override
      protected MessageIdMessage createMessage() { return new PubRecMessage(); }
    });
    m_decoderMap.put((byte) 6, new PubRelDecoder());
    m_decoderMap.put((byte) 7, new MessageIdDecoder() {
      @Override
      protected MessageIdMessage createMessage() { return new PubCompMessage(); }
    });
    m_decoderMap.put((byte) 8, new SubscribeDecoder());
    m_decoderMap.put((byte) 10, new UnsubscribeDecoder());
    m_decoderMap.put((byte) 12, new PingReqDecoder());
    m_decoderMap.put((byte) 14, new DisconnectDecoder());
  }

  private MqttDecoder()
  {
  }

  /**
   * Decodes the next packet in the buffer.
   * @return the packet, or null (nothing consumed) while its frame has not fully arrived
   * @throws MqttException for an unknown or malformed packet
   */
  public static MqttMessage decode(IByteBuffer in) throws EOFException
  {
    if (!MqttCodecUtils.checkHeaderAvailability(in)) {
      return null;
    }

    // Where the frame ends: header byte, remaining length bytes, then the remaining length.
    in.markRead();
    in.skipBytes(1);
    int remainingLength = MqttCodecUtils.decodeRemainingLenght(in);
    // With a count of 0 before the frame and a header of type byte plus one length byte of 5,
    // frameEnd = 2 + 5 = 7.
    int frameEnd = in.countRead() + remainingLength;
    in.gotoMarkedRead();

    byte messageType = MqttCodecUtils.readMessageType(in);
    DemuxDecoder<? extends MqttMessage> decoder = m_decoderMap.get(messageType);
    if (decoder == null) {
      throw new MqttException("Packet type " + messageType + " is not accepted from a client");
    }

    MqttMessage message = decoder.decode(in);

    // A decoder may stop early (e.g. an incomplete CONNECT); the rest of its frame is skipped so
    // the next packet starts where it should.
    if (in.countRead() > frameEnd) {
      // Reading past frameEnd means bytes of the next packet were taken, which is an error rather
      // than something to skip.
      throw new MqttException("Malformed packet: " + message + " runs past its remaining length");
    }
    in.gotoByte(frameEnd);

    return message;
  }
}
