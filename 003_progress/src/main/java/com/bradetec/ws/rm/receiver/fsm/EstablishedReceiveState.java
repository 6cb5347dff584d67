package com.bradetec.ws.rm.receiver.fsm;

public class EstablishedReceiveState extends BaseReceiveState implements IReceiveState
{
    /** Used to process InboundDataEvents
     * 
     * @param e Sequence data to process
     */
	public void receive( InboundDataEvent e)
	{
	    super.receive(e);
	}
	
	/**
	 * Identifies this as RECEIVE-EST.
	 *  @return "State:RECEIVE-EST";
	 */
	public String toString()
	{
	    return( "State:RECEIVE-EST");
	}
}
