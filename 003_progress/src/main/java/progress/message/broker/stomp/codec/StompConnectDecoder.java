/*
 * Decodes CONNECT and STOMP frames into connection requests. After the shared header and payload
 * decoding, it requires an accept-version set that includes 1.2, a non-empty host, and a login
 * whenever a passcode is given. It then fixes clean session on and keep-alive at 0. No client ID
 * is read from the frame, so every connection gets a generated "STOMP-" plus random-long ID, with
 * '#', '$', '%', '*', '.' and '/' turned into underscores.
 */
package progress.message.broker.stomp.codec;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.messaging.Message;
import org.springframework.messaging.simp.stomp.StompCommand;

import progress.message.broker.stomp.proto.StompConnectException;
import progress.message.broker.stomp.proto.StompConnectMessage;
import progress.message.broker.stomp.proto.StompStompMessage;
import progress.message.broker.stomp.proto.StompVersion;
import progress.message.util.StringUtil;
import progress.message.zclient.ProgressSecureRandom;

public class StompConnectDecoder extends StompDemuxDecoder<StompConnectMessage> {

  public final static String STOMP_MAX_CLIENT_ID_LENGTH_PROPERTY = "stomp.clientid.length";

  final private static Pattern CLIENT_ID_PATTERN = Pattern.compile("[#\\$%\\*\\./]");

  private static final String UNDERLINE = "_";

  /**
   * Starts at Short.MAX_VALUE (32767), and the static block can only lower it:
   * -Dstomp.clientid.length=64 gives 64, while 100000 leaves 32767. A non-numeric value makes
   * parseInt throw during class initialization.
   */
  public static int MAX_CLIENT_ID_LENGTH = Short.MAX_VALUE;

  static {
    String maxLengthProperty = System.getProperty(STOMP_MAX_CLIENT_ID_LENGTH_PROPERTY);
    if (maxLengthProperty != null) {
      int maxLength = Integer.parseInt(maxLengthProperty);
      if (MAX_CLIENT_ID_LENGTH > maxLength)
        MAX_CLIENT_ID_LENGTH = maxLength;
    }
  }

  StompConnectDecoder(Message<byte[]> byteMessage) {
    super(StompConnectMessage.class, byteMessage);
  }

  @Override
  protected StompConnectMessage createMessage() {
    // Runs from the superclass constructor before this class's own fields are set, so it relies
    // only on the frame's command: STOMP yields StompStompMessage, and anything else yields a
    // plain StompConnectMessage.
    return getCommand() == StompCommand.STOMP ? new StompStompMessage() : new StompConnectMessage();
  }

  @Override
  StompConnectMessage decode() {
    StompConnectMessage m = super.decode();

    /* [accept-version] */
    Set<String> av = getByteMsgHeaders().getAcceptVersion();
    if (av.isEmpty())
      throw new StompConnectException("Client didn't provide supported STOMP versions "
          + "([accept-version] header not set)" + " (UNACCEPTABLE_PROTOCOL_VERSION)");
    // Broker only supports STOMP 1.2.
    if (!av.contains(StompVersion.STOMP_1_2.getVersion()))
      throw new StompConnectException("Client said it doesn't support "
          + "1.2 STOMP version" + " (UNACCEPTABLE_PROTOCOL_VERSION)");
    m.setVersion(StompVersion.STOMP_1_2);

    /* [host] */
    String host = getByteMsgHeaders().getHost();
    if (StringUtil.isNullOrEmpty(host))
      throw new StompConnectException("Client didn't provide target hostname "
          + "([host] header not set but it is mandatory for STOMP 1.2"
          + ")" + " (UNACCEPTABLE_PROTOCOL_VERSION)");
    m.setHost(host);

    /* [login] & [passcode] */
    String login = getByteMsgHeaders().getLogin();
    String passcode = getPasscode();
    if (StringUtil.isNullOrEmpty(login) && !StringUtil.isNullOrEmpty(passcode))
      throw new StompConnectException(
          "Passcode is set but not a Login name. Login name is mandatory when Passcode is set"
              + " (BAD_USERNAME_OR_PASSWORD)");
    m.setUsername(login);
    m.setPassword(passcode);

    // Clean session is always on and keep-alive is disabled.
    boolean cleanSession = true;
    m.setCleanSession(cleanSession);
    int keepAlive = 0;
    m.setKeepAlive(keepAlive);

    String clientID = null;
    String normalizedClientID = normalizeClientId(clientID, cleanSession);
    m.setClientID(normalizedClientID);
    if (normalizedClientID == null) {
      return m;
    }
    return m;
  }

  private String normalizeClientId(String clientID, boolean cleanSession) {

    String result = clientID;
    if ((result == null) || (result.isEmpty())) {
      if (!cleanSession)
        throw new StompConnectException("Client ID is empty and clean session is disabled"
            + " (IDENTIFIER_REJECTED)");
      // Only reached with clean session on, which decode always passes. The random long may be
      // negative, so the ID can hold a second '-'.
      result = "STOMP-".concat(Long.toString(ProgressSecureRandom.theSecureRandom().nextLong()));
    }
    int length = result.length();
    // A generated ID is at most 26 characters ("STOMP-" plus 20 for "-9223372036854775808"), so
    // this check only rejects generated IDs when the property sets a limit below 26.
    if (length > MAX_CLIENT_ID_LENGTH)
      throw new StompConnectException("Invalid client ID length = " + length
          + " (IDENTIFIER_REJECTED)");

    // Replace invalid characters to underline
    Matcher matcher = CLIENT_ID_PATTERN.matcher(result);
    result = matcher.replaceAll(UNDERLINE);
    return result;
  }
}
