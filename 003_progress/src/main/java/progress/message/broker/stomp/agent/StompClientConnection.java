/*
 * A client Connection that reuses a socket the caller already holds: the constructor stores it in
 * m_socket, and openSocket returns that same socket whatever socket type, host and port it is
 * asked for.
 */
package progress.message.broker.stomp.agent;

import java.io.IOException;
import java.security.Principal;

import progress.message.net.ISocket;
import progress.message.util.DebugState;
import progress.message.zclient.Connection;
import progress.message.zclient.MessageHandler;

/**
 * Reuses the given socket instead of opening a new one.
 */
public class StompClientConnection extends Connection {

  public StompClientConnection(ISocket socket, String applicationId, Principal user,
      MessageHandler defaultMessageHandler) throws IOException {
    super(applicationId, user, defaultMessageHandler);
    if (DebugState.GLOBAL_DEBUG_ON)
      debugName("StompInternalConnection ");
    m_socket = socket;
  }

  @Override
  protected ISocket openSocket(String socketType, String host, int port) {
    return m_socket;
  }

}
