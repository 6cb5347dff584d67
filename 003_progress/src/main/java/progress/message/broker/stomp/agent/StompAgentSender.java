/*
 * Agent sender that traces each mgram passed through to the internal JMS client when STOMP
 * diagnostics are enabled, then forwards it unchanged through the base sender.
 */
package progress.message.broker.stomp.agent;

import java.io.IOException;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentSender;
import progress.message.broker.stomp.StompUtils;
import progress.message.msg.IMgram;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.MgramTrace;

public class StompAgentSender extends AgentSender {

    public StompAgentSender(String name, AgentConnection connection) throws IOException {
        super(name, connection);
    }

    public StompAgentSender(AgentConnection connection) throws IOException {
        super("StompAgentSender of", connection);
    }

    @Override
    public void sendThrough(IMgram m) throws IOException {
        // The diagnostic text is built only when the STOMP-specific debug bit is set, and it is
        // logged while holding the shared session log lock so lines do not interleave.
        if((debugFlags & StompUtils.DIAG_STOMP_SPECIFIC) > 0) {
            String debugCaption = "SEND-through Mgram to internal JMS client";
            String diagnosticString = MgramTrace.diagnosticString(debugCaption, m_connection, m, true);
            synchronized (SessionConfig.getLog()) {
                logDebug(StompUtils.DIAG_STOMP_SPECIFIC, diagnosticString);
            }
        }
        super.sendThrough(m);
    }
}
