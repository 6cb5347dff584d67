/*
 * Holds the settings a client supplies on CONNECT: protocol version, credentials, client id, host,
 * keep-alive and session flags. The fields are plain getters and setters, and this class does no
 * validation.
 */
package progress.message.broker.stomp.proto;

import org.springframework.messaging.simp.stomp.StompCommand;

public class StompConnectMessage extends StompClientMessage
{

  private StompVersion m_version;
  private boolean m_cleanSession;
  /**
   * Stored apart from m_password, so this class does not keep the flag in step with whether a
   * password is set.
   */
  private boolean m_passwordFlag;
  /**
   * Stays 0 until set.
   */
  private int m_keepAlive;

  private String m_username;
  private String m_password;

  private String m_clientID;
  private String m_host;

  public StompConnectMessage() {
    this(StompCommand.CONNECT);
  }

  /**
   * Lets a subclass reuse all the CONNECT fields under a different command.
   */
  protected StompConnectMessage(StompCommand messageType) {
    super(messageType);
  }

  public boolean isCleanSession() {
    return m_cleanSession;
  }

  public void setCleanSession(boolean cleanSession) {
    this.m_cleanSession = cleanSession;
  }

  public int getKeepAlive() {
    return m_keepAlive;
  }

  public void setKeepAlive(int keepAlive) {
    this.m_keepAlive = keepAlive;
  }

  public boolean isPasswordFlag() {
    return m_passwordFlag;
  }

  public void setPasswordFlag(boolean passwordFlag) {
    this.m_passwordFlag = passwordFlag;
  }

  public StompVersion getVersion() {
    return m_version;
  }

  public void setVersion(StompVersion version) {
    this.m_version = version;
  }

  public String getPassword() {
    return m_password;
  }

  public void setPassword(String password) {
    this.m_password = password;
  }

  public String getUsername() {
    return m_username;
  }

  public void setUsername(String username) {
    this.m_username = username;
  }

  public String getClientID() {
    return m_clientID;
  }

  public void setClientID(String clientID) {
    this.m_clientID = clientID;
  }

  /**
   * Prints null when no password was set, so a log still shows whether one was given.
   */
  @Override
  public String toString()
  {
    // the password is masked so it never ends up in logs
    return "CONNECT: version[" + getVersion() + "] clientId[" + getClientID() + "] cleanSession["
        + isCleanSession() + "] credentials[" + getUsername() + ":" + (getPassword() == null ? null : "***") + "] keepAlive["
        + getKeepAlive() + "]";
  }

  public String getHost()
  {
    return m_host;
  }

  public void setHost(String m_host)
  {
    this.m_host = m_host;
  }
}
