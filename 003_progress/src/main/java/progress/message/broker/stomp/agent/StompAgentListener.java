/*
 * Agent listener that, for each normal mgram arriving from the internal JMS client, can write a
 * STOMP diagnostic trace before handing the mgram to the standard agent handling unchanged.
 */
package progress.message.broker.stomp.agent;

import java.io.IOException;

import progress.message.broker.AMPScratchPad;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentListener;
import progress.message.broker.stomp.StompUtils;
import progress.message.client.EIntegrityCompromised;
import progress.message.msg.IMgram;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.MgramTrace;

public class StompAgentListener extends AgentListener {

    public StompAgentListener(String threadName, AgentConnection connection) throws IOException {
        super(threadName, connection);
    }

    public StompAgentListener(AgentConnection connection) throws IOException {
        super("StompAgentListener of", connection);
    }

    @Override
    protected void handleNormal(IMgram m, AMPScratchPad sp) throws EIntegrityCompromised, InterruptedException {
        // Tracing runs only when the STOMP-specific bit is set in debugFlags, and this check comes
        // first so the diagnostic string is never built otherwise.
        if((debugFlags & StompUtils.DIAG_STOMP_SPECIFIC) > 0) {
            String debugCaption = "RECEIVED Normal Mgram from internal JMS client";
            String diagnosticString = MgramTrace.diagnosticString(debugCaption, m_connection, m, true);
            // Holding the shared session log lock keeps this trace from interleaving with other
            // log output.
            synchronized (SessionConfig.getLog()) {
                logDebug(StompUtils.DIAG_STOMP_SPECIFIC, diagnosticString);
            }
        }
        super.handleNormal(m, sp);
    }

}
