/*
 * Server reply to CONNECT. It carries one flag, sessionPresent, which stays false unless it is
 * set.
 */
package progress.message.broker.stomp.proto;

import org.springframework.messaging.simp.stomp.StompCommand;

public class StompConnectedMessage extends StompMessage
{
  private boolean sessionPresent;

  public StompConnectedMessage() {
    super(StompCommand.CONNECTED);
  }

  public boolean isSessionPresent() {
    return sessionPresent;
  }

  public void setSessionPresent(boolean present) {
    sessionPresent = present;
  }

  @Override
  public String toString()
  {
    return "CONNECTED: sessionPresent[" + isSessionPresent() + "]";
  }
}
