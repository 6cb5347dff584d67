package com.bradetec.ws.rm.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradetec.ws.rm.protocol.Constants;
import com.bradetec.ws.rm.protocol.Identifier;
import com.bradetec.ws.rm.sender.fsm.RMSendSequence;

import org.apache.axis.soap.SOAPConstants;
import org.junit.jupiter.api.Test;

import progress.message.broker.Config;
import progress.message.broker.RMOutboundEndEvt;
import progress.message.broker.RMOutboundEvt;
import progress.message.broker.SyncRMOutboundEvt;

/**
 * Replays the begin, sync and end records of one outbound sequence through the redo hooks, in log
 * order, and expects nothing left active.
 */
class RMManagerRecoveryTest
{
    @Test
    void anOutboundSequenceBegunSyncedAndEndedInTheLogIsGoneAfterReplay()
    {
        RMSequence state = new RMSequence();
        Identifier id = new Identifier(Constants.FEB2005_CONSTANTS);
        id.setIdentifier("urn:uuid:seq-1");
        state.setSequenceIdentifier(id);
        RMSendSequence logged = new RMSendSequence();
        logged.setSequenceState(state);
        logged.setConstants(Constants.FEB2005_CONSTANTS);
        logged.setSOAPConstants(SOAPConstants.SOAP11_CONSTANTS);

        Config.BROKER_NAME = "Broker1"; // as the broker's configuration sets it before recovery
        RMManager manager = new RMManager();
        manager.redoBegin(new RMOutboundEvt(logged));
        manager.redoSync(new SyncRMOutboundEvt(logged));
        // The end record has to remove the sequence that the begin record added.
        manager.redoEnd(new RMOutboundEndEvt(logged));

        // m_rmSequences is read directly, which only works because the test shares RMManager's
        // package.
        assertTrue(manager.m_rmSequences.isEmpty(), "still active: " + manager.m_rmSequences);
    }
}
