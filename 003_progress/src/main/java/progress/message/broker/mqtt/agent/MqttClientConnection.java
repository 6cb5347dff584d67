package progress.message.broker.mqtt.agent;

import java.io.IOException;
import java.security.Principal;

import progress.message.net.ISocket;
import progress.message.util.DebugState;
import progress.message.zclient.Connection;
import progress.message.zclient.MessageHandler;

/**
 * extends the Zclient Connection class by injecting an instance of ISocket
 * representing the in-VM connection.
 *
 */
public class MqttClientConnection extends Connection
{
  /**
   * The socket is the in-VM endpoint already set up by the caller; no network connection is opened
   * for this client.
   */
  public MqttClientConnection(ISocket socket,
      String clientID,
      Principal auth,
      MessageHandler handler)
  throws IOException
  {
    super(clientID, auth, handler);
    if (DebugState.GLOBAL_DEBUG_ON) {
      debugName("MqttInternalConnection ");
    }
    // Assigned after super() so openSocket hands back this socket when the base class connects.
    m_socket = socket;
  }

  /**
   * Overridden method, stubbed to return a pre-established connection.
   */
  @Override
  protected ISocket openSocket(String url, String host, int port)
  {
    // Ignores url, host and port and always returns the injected socket.
    return m_socket;
  }

}
