package progress.message.broker.mqtt.codec;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import progress.message.broker.mqtt.proto.ConnectMessage;
import progress.message.broker.mqtt.proto.MqttConnectException;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.MqttTopic;
import progress.message.broker.mqtt.proto.MqttVersion;
import progress.message.util.server.IByteBuffer;
import progress.message.zclient.ProgressSecureRandom;

/**
 * Decoder for the <code>CONNECT</code> message.
 */
public class ConnectDecoder extends DemuxDecoder<ConnectMessage>
{
  /**
   * Can only be lowered by the system property, never raised; for example a setting of 100 gives
   * 100, but 50000 keeps 32767.
   */
  public static int MAX_CLIENT_ID_LENGTH = 32767;

  /** {@value} */
  public static final String MQTT_MAX_CLIENT_ID_LENGTH_PROPERTY = "mqtt.clientid.length";

  private static final Pattern CLIENT_ID_PATTERN;

  private static final String UNDERLINE = "_";
  static
  {
    final String maxLengthProperty = System.getProperty(MQTT_MAX_CLIENT_ID_LENGTH_PROPERTY);
    if (maxLengthProperty != null)
    {
      // A value that is not a number throws here and stops the class from loading.
      final int maxLength =  Integer.parseInt(maxLengthProperty);
      if (MAX_CLIENT_ID_LENGTH > maxLength)
      {
        MAX_CLIENT_ID_LENGTH = maxLength;
      }
    }

    // Prepare a pattern that contains all special characters that are not allowed for a clientID
    CLIENT_ID_PATTERN = Pattern.compile("[#\\$%\\*\\./]");
  }

  @Override
  ConnectMessage decode(IByteBuffer in) throws EOFException
  {
    // decode connect request
    ConnectMessage message = new ConnectMessage();
    if (!decodeCommonHeader(message, 0, in)) {
      return null;
    }

    int remainingLength = message.getRemainingLength();
    int start = in.countRead();

    // protocol name
    int protocolNameLen  = in.readUnsignedShort();

    // Checks that at least 8 bytes follow the name length before the name is read.
    if (in.countUnread() < 8) {
      // The code 1 is sent back as the CONNECT refusal reason.
      throw new MqttConnectException("Invalid protocol version", (byte) 1);
    }

    byte[] encProtoName = new byte[protocolNameLen];
    in.read(encProtoName);
    String protoName = new String(encProtoName, StandardCharsets.UTF_8); // "MQIsdp" or "MQTT"

    // read protocol level
    byte level = in.readByte();

    MqttVersion version = MqttVersion.fromProtocolNameAndLevel(protoName, level);
    message.setVersion(version);

    // read MQTT connection flags
    byte connFlags = in.readByte();

    // Each flag is masked out of the flags byte and shifted down: bit 1 clean session, bit 2 will,
    // bits 3–4 will QoS, bit 5 will retain, bit 6 password, bit 7 user.
    boolean cleanSession = ((connFlags & 0x02) >> 1) == 1;
    boolean willFlag     = ((connFlags & 0x04) >> 2) == 1;
    byte willQos         = (byte) ((connFlags & 0x18) >> 3);
    boolean willRetain   = ((connFlags & 0x20) >> 5) == 1;
    boolean passwordFlag = ((connFlags & 0x40) >> 6) == 1;
    boolean userFlag     = ((connFlags & 0x80) >> 7) == 1;

    // if username flag is 0, then password flag must also be 0
    if (!userFlag && passwordFlag) {
      // A password without a user name is refused with code 4.
      throw new MqttConnectException("Expected password flag to true only if the user flag is true", (byte) 4);
    }

    message.setCleanSession(cleanSession);
    message.setWillFlag(willFlag);
    message.setWillQos(MqttQoS.valueOf(willQos));
    message.setWillRetain(willRetain);
    message.setPasswordFlag(passwordFlag);
    message.setUserFlag(userFlag);

    // read keep alive seconds
    int keepAlive = in.readUnsignedShort();
    message.setKeepAlive(keepAlive);

    // read client ID
    String clientID = MqttCodecUtils.decodeString(in);
    // Normalized before the null check below, so an absent ID still fails or gets a generated one
    // here.
    String normalizedClientID = normalizeClientId(clientID, cleanSession);
    message.setClientID(normalizedClientID);

    // A null raw ID means the buffer ran out; the message comes back with only the header fields
    // set.
    if (clientID == null) {
      return message;
    }

    // read will topic, will message, if present
    if (willFlag) {
      String willTopic = MqttCodecUtils.decodeString(in);
      if (willTopic == null) {
        return message;
      }
      message.setWillTopic(new MqttTopic(willTopic));

      // read length and will message
      int messageSize = in.readUnsignedShort();
      // A will payload that does not fit in the buffer ends decoding early and leaves the will
      // message unset.
      if (in.countUnread() < messageSize) {
        return message;
      }

      byte[] messagePayload = new byte[messageSize];
      in.read(messagePayload);
      message.setWillMessage(messagePayload);
    }

    // check whether remaining messages are more
    int readed = in.countRead() - start;
    // Bytes used so far are compared with the remaining length to tell whether the optional user
    // and password fields are present.
    if (readed == remainingLength) {
      return message;
    }

    // read username and password if user flag is enabled
    if (userFlag) {
      String userName = MqttCodecUtils.decodeString(in);
      if (userName == null) {
        return message;
      }

      message.setUsername(userName);
    }


    // check whether remaining messages are more
    readed = in.countRead() - start;
    if (readed == remainingLength) {
      return message;
    }
    if (passwordFlag) {
      String password = MqttCodecUtils.decodeString(in);
      if (password == null) {
        return message;
      }

      message.setPassword(password);
    }

    return message;
  }

  /**
   * An empty ID is only allowed with clean session and is then replaced by a random long; the
   * length limit applies before replacement.
   */
  private String normalizeClientId(String clientIdParam, boolean cleanSession)
  {
    String clientId = clientIdParam;

    // Check for valid length
    if (clientId == null || clientId.isEmpty())
    {
      if (!cleanSession)
      {
        throw new MqttConnectException("Client ID is empty and clean session is disabled", (byte) 2);
      }

      clientId = Long.toString(ProgressSecureRandom.theSecureRandom().nextLong());
    }

    // Check for max length
    if (clientId.length() > MAX_CLIENT_ID_LENGTH)
    {
      throw new MqttConnectException("Invalid client ID length = " + clientId.length(), (byte) 2);
    }

    // Check for special characters that are not allowed for a client ID and replace by underscore character
    final Matcher matcher = CLIENT_ID_PATTERN.matcher(clientId);
    // Every # $ % * . / becomes _, so "a/b.c" turns into "a_b_c" and different IDs can end up the
    // same.
    clientId = matcher.replaceAll(UNDERLINE);

    return clientId;
  }
}
