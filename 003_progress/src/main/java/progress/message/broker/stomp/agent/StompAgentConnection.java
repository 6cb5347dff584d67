/*
 * Wraps a STOMP broker connection as an agent connection over an internal socket, reusing the
 * STOMP connection's socket id. It installs STOMP-specific sender and listener objects that trace
 * traffic with the internal JMS client, and adds the negotiated STOMP protocol name and version to
 * the connection's member properties.
 */
package progress.message.broker.stomp.agent;

import java.io.IOException;
import java.util.Map;

import progress.message.broker.AgentConnection;
import progress.message.broker.stomp.StompBrokerConnection;
import progress.message.broker.stomp.proto.StompVersion;
import progress.message.net.ISocket;

public class StompAgentConnection extends AgentConnection {

    private final StompBrokerConnection m_stompConnection;

    public StompAgentConnection(StompBrokerConnection stompConnection, ISocket internalSocket) throws IOException {
        super(internalSocket, stompConnection.getSocketId());
        setAgentSender(new StompAgentSender(this));
        setAgentListener(new StompAgentListener(this));
        m_stompConnection = stompConnection;
    }

    @Override
    public void appendConnectionMemberProperties(Map properties) {
        super.appendConnectionMemberProperties(properties);
        StompVersion version = m_stompConnection.getVersion();
        // Until a version is known, only the base member properties are added.
        if (version != null) {
            properties.put("Protocol", version.getName());
            properties.put("Version", version.getVersion());
        }
    }

}
