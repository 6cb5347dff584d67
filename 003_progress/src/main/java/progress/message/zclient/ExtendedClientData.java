package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The data a load-balancing client adds to its hello: its JMS client id,
 * connection id and host (empty strings for none).
 */
public class ExtendedClientData
{
    private final String m_jmsClientID;
    private final String m_connectID;
    private final String m_localClientHost;

    public ExtendedClientData(String jmsClientID, String connectID, String localClientHost)
    {
        m_jmsClientID = jmsClientID;
        m_connectID = connectID;
        m_localClientHost = localClientHost;
    }

    public String getJMSClientID() { return m_jmsClientID; }
    public String getConnectID() { return m_connectID; }
    public String getLocalClientHost() { return m_localClientHost; }

    public void serialize(DataOutput out) throws IOException
    {
        // Null is written as the empty string because writeUTF does not take null. unserialize
        // turns the empty string back into null, so an empty value and no value cannot be told
        // apart.
        out.writeUTF(m_jmsClientID == null ? "" : m_jmsClientID);
        out.writeUTF(m_connectID == null ? "" : m_connectID);
        out.writeUTF(m_localClientHost == null ? "" : m_localClientHost);
    }

    /**
     * The three strings are read in the order serialize writes them.
     */
    public static ExtendedClientData unserialize(DataInput in) throws IOException
    {
        String id = in.readUTF();
        String connectID = in.readUTF();
        String host = in.readUTF();
        return new ExtendedClientData(id.length() == 0 ? null : id,
            connectID.length() == 0 ? null : connectID, host.length() == 0 ? null : host);
    }
}
