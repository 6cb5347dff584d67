/*
 * Flow-control event for routing that reads and writes its four node and broker names as UTF
 * strings on data streams.
 */
package progress.message.gr;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.fc.FCEvent;

public class GRFCEvent extends FCEvent
{
   
    public GRFCEvent(boolean resumed)
    {
        super(resumed);
    }

    public GRFCEvent(boolean resumed,short version)
    {
        super(resumed,version);
    }
    
    /**
     * Writes the fields in the exact order readCommonData reads them back, so any change must be
     * made to both methods together.
     */
    public void writeCommonData(DataOutput out) throws IOException
    {
        out.writeUTF(blockedRoutingNode);
        out.writeUTF(blockedBroker);
        out.writeUTF(blockingRoutingNode);
        out.writeUTF(receivingBroker);
    }

    public void readCommonData(DataInput in) throws IOException
    {
        // Reads in the same order writeCommonData wrote.
        blockedRoutingNode = in.readUTF();
        blockedBroker = in.readUTF();
        blockingRoutingNode = in.readUTF();
        receivingBroker = in.readUTF();
    }
}
