package progress.message.ft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import progress.message.broker.AgentRegistrar;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/**
 * A UserIDMappingSyncOp carries a chunk of the active broker's client registry (the mapping of
 * client ids to their user, application id and security context) as client context
 * descriptors. The standby broker registers each client of the chunk.
 */
public class UserIDMappingSyncOp {

    // start version to 0 to make changes easier in the future.
    public static final byte VERSION = 0;
    /**
     * The package constructor leaves an empty, non-last chunk, and execute then registers nothing.
     */
    private ArrayList m_clients = new ArrayList();
    private boolean m_lastChunk = false;
    /**
     * Stays -1 until setGuarTrackingNum is called; the standby acknowledges each op with this
     * value.
     */
    private long m_guarTrackingNum = -1;

    UserIDMappingSyncOp()
    {
    }

    /**
     * Reads the op from the payload of its mgram, positioned after the FT op header.
     */
    UserIDMappingSyncOp(DataInput input) throws IOException
    {
        // skip version
        input.readByte();

        // The field order must match createUserIDMappingSyncOpMgram: last-chunk flag, count, then
        // descriptors.
        m_lastChunk = input.readBoolean();
        int size = input.readInt();

        // A negative count makes the ArrayList constructor throw IllegalArgumentException.
        m_clients = new ArrayList(size);
        ClientContextDescriptor ccd = null;

        for (int i = 0; i < size; i++)
        {
            ccd = new ClientContextDescriptor();
            // The descriptor format comes from CURRENT_VERSION, never from the version byte just
            // skipped, so both brokers must share that format.
            ccd.readFromStream(input, ClientContextDescriptor.CURRENT_VERSION);
            m_clients.add(ccd);
        }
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
     * Layout: op header, version byte, last-chunk flag, client count, then each descriptor. An
     * empty list gives a count of 0, and such a chunk can still carry the last-chunk flag.
     *
     * @param clients   the ClientContextDescriptors of the chunk
     * @param lastChunk true if this is the last chunk of the registry
     */
    public static IMgram createUserIDMappingSyncOpMgram(ArrayList clients,
        boolean lastChunk) throws IOException
    {
        IMgram mgram = MgramFactory.getMgramFactory().buildOperationMgram(23);

        DataOutput output = mgram.getPayloadOutputStreamHandle();

        // The header comes before the version byte. The reading constructor expects the input to
        // already be past it.
        FTMgramFactory.addFTOpHeader(output, FTMgramFactory.USERIDMAPPING_SYNC_OP);

        output.writeByte(VERSION);
        output.writeBoolean(lastChunk);
        int size = clients.size();
        // The reader loops exactly this many times, so the count must equal the number of
        // descriptors written.
        output.writeInt(size);

        for (int i = 0; i < size; i++)
        {
            ((ClientContextDescriptor) clients.get(i)).writeToStream(output,
                ClientContextDescriptor.CURRENT_VERSION);
        }
        return mgram;
    }

    /**
     * Registers the clients of the chunk with the local registrar, in list order.
     */
    public void execute()
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        int size = m_clients.size();

        // Clients are registered in the order the active broker put them in the chunk.
        for (int i = 0; i < size; i++)
        {
            ClientContextDescriptor ccd = (ClientContextDescriptor) m_clients.get(i);
            reg.redoConnect(ccd.getClientId(), ccd.getCSC(), ccd.getInterbroker(),
                            ccd.getLastConnectedTime());
        }
    }
}
