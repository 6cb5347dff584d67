/*
 * Carries one chunk of remote broker registry rows from the active broker to the standby. On the
 * active side, `createRBRegistrySyncOpMgram` writes an FT op header, a version byte, a last-chunk
 * flag, a count and each descriptor into an operation mgram. On the standby side, the `DataInput`
 * constructor reads the same fields back, starting at the version byte. After construction the
 * receiver sets a tracking number, and `execute` adds every row to the broker database through
 * `AgentRegistrar`.
 */
package progress.message.ft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import progress.message.broker.AgentRegistrar;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/**
 * A RBRegistrySyncOp consists of an arrayList of remote broker registry rows
 * or descriptors. A remote broker registry is then populated by the standby broker.
 */
public class RBRegistrySyncOp {
    
    // start version to 0 to make changes easier in the future. 
    public static final byte VERSION = 0;
    private ArrayList m_rbds = new ArrayList ();
    private boolean m_lastChunk = false;
    /**
     * Stays -1 until `setGuarTrackingNum` is called; `RBRegistryDynSyncer` passes the getter's
     * value to `acknowledge` after `execute`.
     */
    private long m_guarTrackingNum = -1; 

    RBRegistrySyncOp() 
    {
    }

    boolean isLastChunk() 
    {
        return m_lastChunk;
    }

    void setGuarTrackingNum(long guarTrkNum)
    {
        m_guarTrackingNum = guarTrkNum;
    }
    
    long getGuarTrackingNum()
    {
        return m_guarTrackingNum; 
    }

    /**
     * Reads the layout that `createRBRegistrySyncOpMgram` writes after the FT op header. The
     * version byte is discarded, so no version is rejected.
     */
    RBRegistrySyncOp(DataInput input) throws IOException
    { 
        // skip version
        input.readByte();

        m_lastChunk = input.readBoolean();
        int size = input.readInt();

        m_rbds = new ArrayList(size);
        RemoteBrokerDescriptor rbd = null;

        // A count of 0 gives an empty chunk. `execute` then adds nothing, but the last-chunk flag
        // is still honoured.
        for (int i=0; i < size; i ++)
        {
            rbd = new RemoteBrokerDescriptor();
            // -1 matches the version the writer passes to `writeToStream`.
            rbd.readFromStream(input, (short)-1);
            m_rbds.add(rbd);
        }
    }

    /**
     * `rbds` may hold only `RemoteBrokerDescriptor` objects, since each entry is cast; anything
     * else throws `ClassCastException` while the mgram is half written.
     */
    public static IMgram createRBRegistrySyncOpMgram(ArrayList rbds,
     boolean lastChunk) throws IOException
    {
        IMgram mgram = MgramFactory.getMgramFactory().
            buildOperationMgram(23);

        DataOutput output = mgram.getPayloadOutputStreamHandle();

        FTMgramFactory.addFTOpHeader(output, FTMgramFactory.RBREGISTRY_SYNC_OP);

        // write version
        output.writeByte(VERSION);
        output.writeBoolean(lastChunk);
        int size = rbds.size();
        output.writeInt(size);
        RemoteBrokerDescriptor rbd = null;

        for (int i=0; i < size; i ++)
        {
            rbd = (RemoteBrokerDescriptor)rbds.get(i);
            rbd.writeToStream(output, (short)-1); 
        }
        return mgram;
    }

    /**
     * Adds rows in list order. If `addRemoteBroker` fails, the exception leaves `execute`, and
     * rows added before it stay in the database.
     */
    public void execute() throws  IOException
    {
        int size = m_rbds.size();
        RemoteBrokerDescriptor rbd = null;
        AgentRegistrar agentRegistrar = AgentRegistrar.getAgentRegistrar();

        for (int i=0; i < size; i ++)
        {
            rbd = (RemoteBrokerDescriptor)m_rbds.get(i);
            rbd.addRemoteBroker(agentRegistrar);
        }
    }
}
