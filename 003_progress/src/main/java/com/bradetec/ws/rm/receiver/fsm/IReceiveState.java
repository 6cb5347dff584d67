/*
 * Lists the events that each receive-side state must handle: expiry, inactivity and ack-retransmit
 * timeouts, fault and terminate requests, inbound data and sequence creation. Event classes cast
 * the sequence's current state to this interface and call the matching method.
 */
package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.ws.rm.common.IState;

public interface IReceiveState extends IState
{
	public void expiresTimeout( InboundExpiresEvent e);
	public void inactivityTimeout( InboundInactivityTimeoutEvent e);
	public void ackRetransmitTimeout( InboundAckRetransmitTimeoutEvent e);

	public void faultSequence( RequestFaultEvent e);
	public void terminateSequence( TerminateInboundSequenceEvent e);
	
	public void receive( InboundDataEvent e);
	public void createSequence( CreateInboundSequenceEvent e);

}
