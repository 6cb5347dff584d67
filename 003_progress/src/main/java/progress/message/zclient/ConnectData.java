package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * What the broker's connect success mgram carries: the client's security
 * context, the broker's name and collective and the id of the socket.
 */
public class ConnectData
{
    private final ClientSecurityContext m_csc;
    private final String m_brokerName;
    private final String m_collective;
    private final long m_socketId;

    public ConnectData(ClientSecurityContext csc, String brokerName, String collective, long socketId)
    {
        m_csc = csc;
        m_brokerName = brokerName;
        m_collective = collective;
        m_socketId = socketId;
    }

    public ClientSecurityContext getSecurityContext() { return m_csc; }
    public String getBrokerName() { return m_brokerName; }
    public String getCollective() { return m_collective; }
    public long getSocketId() { return m_socketId; }

    /** @return the number of bytes written */
    public int writeToStream(DataOutputStream out, short version) throws IOException
    {
        int start = out.size();
        // writeUTF cannot take null, so a null name goes out as an empty string and comes back
        // from readFromStream as "" rather than null.
        out.writeUTF(m_brokerName == null ? "" : m_brokerName);
        out.writeUTF(m_collective == null ? "" : m_collective);
        out.writeLong(m_socketId);
        // The field order is broker name, collective, socket id, then the security context, and
        // readFromStream reads them in the same order.
        m_csc.serialize((java.io.DataOutput) out);
        // The size() difference counts only the bytes of this record, even if the stream already
        // held data before it.
        return out.size() - start;
    }

    public static ConnectData readFromStream(DataInput in, short version) throws IOException
    {
        String broker = in.readUTF();
        String collective = in.readUTF();
        long socketId = in.readLong();
        ClientSecurityContext csc = ClientSecurityContext.unserialize(in);
        return new ConnectData(csc, broker, collective, socketId);
    }
}
