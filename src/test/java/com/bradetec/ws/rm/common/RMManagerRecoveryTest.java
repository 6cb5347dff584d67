package com.bradetec.ws.rm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradetec.ws.rm.protocol.Constants;
import com.bradetec.ws.rm.protocol.Identifier;
import com.bradetec.ws.rm.sender.fsm.RMSendSequence;

import org.apache.axis.soap.SOAPConstants;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;

import progress.message.broker.Config;
import progress.message.broker.RMOutboundEndEvt;
import progress.message.broker.RMOutboundEvt;
import progress.message.broker.SyncRMOutboundEvt;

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
        manager.redoEnd(new RMOutboundEndEvt(logged));

        assertTrue(manager.m_rmSequences.isEmpty(), "still active: " + manager.m_rmSequences);
    }

    private static int alive(RMManager manager)
    {
        int n = 0;
        for (Object t : manager.m_dispatchThreads) {
            if (((Thread) t).isAlive())
                n++;
        }
        return n;
    }

    @Test
    void loweringTheMaximumWhileAllDispatchThreadsWaitLeavesTheNewNumberOfThreads() throws Exception
    {
        Config.BROKER_NAME = "Broker1";
        RMManager manager = new RMManager();
        manager.m_dispatchThreads = new ArrayList();
        try {
            for (int round = 0; round < 20; round++) {
                manager.setConfigMaxPoolSize(40);
                for (int tries = 0; tries < 500; tries++) {
                    boolean allWaiting = true;
                    for (Object t : manager.m_dispatchThreads) {
                        Thread.State st = ((Thread) t).getState();
                        if (st != Thread.State.WAITING && st != Thread.State.TERMINATED)
                            allWaiting = false;
                    }
                    if (allWaiting)
                        break;
                    Thread.sleep(10);
                }
                manager.setConfigMaxPoolSize(2);
                for (int tries = 0; tries < 500 && alive(manager) > 2; tries++)
                    Thread.sleep(10);
                Thread.sleep(100);
                assertEquals(2, alive(manager), "dispatch threads left in round " + round);
            }
        } finally {
            manager.setConfigMaxPoolSize(0);
        }
    }
}
