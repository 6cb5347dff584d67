/*
 * Declares one handler per sender event. Each event's execute() casts the sequence's current state
 * to this interface and calls the matching method, so every send state must implement all of them,
 * even as empty bodies.
 */
package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.IState;

/**
 * Defines the events which can be acted upon by a send state
 */
public interface ISendState extends IState{
    public void retransmitTimeout(RetransmitTimeoutEvent retransEv);
    public void terminateSequence(TerminateSequenceEvent termSeqEv);
    public void terminateSequenceResponse(TerminateSequenceResponseEvent termSeqRespEv);
    public void inactivityTimeout(InactivityTimeoutEvent inactEv);
    public void expiresTimeout(ExpiresEvent inactEv);
    public void sendCompleted(SendCompleteEvent sendEv);
    public void ack(AckEvent ackEvt);  
    public void nack(NackEvent ackEvt);
    public void createSequence(CreateSequenceEvent createEvt);
    public void createSequenceResponse(CreateSequenceResponseEvent createEvt);
}
