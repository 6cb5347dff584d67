package progress.message.broker;

import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.sender.fsm.RMSendSequence;

/**
 * Same logged fields as RMOutboundEvt; only the type code and the redo action differ.
 */
public class RMOutboundEndEvt extends RMOutboundEvt {
    

    /**
     * Creates the event from the state of a send sequence.
     */
    public RMOutboundEndEvt(RMSendSequence rss)
    {
        super(rss);
        
    }
    
    /**
     * Creates an empty event of the given type.
     */
    RMOutboundEndEvt(short type)
    {
        super(type);
    }


    /**
     * Redo this event by ending the sequence.
     */
    public void redo(RecoveryMgr rm)
    {
        // Replay ends the sequence, where the parent event's redo begins it.
        RMManager.getRMManager().redoEnd(this);
    }


    public short type() { return RM_OUTBOUND_END_EVT_V7_5; }

    
    public String toString()
    {
        return "RMOutboundEndEvt: "+getSequenceIdentifier()+" dest: "+ (getEndpointReference() != null ? getEndpointReference().getAddress() : null);
    }


}
