/*
 * Holds one remote broker's connection details: client id, URL, optional FT peer URL, user and
 * password, node and broker name. `writeToStream` and `readFromStream` move it through a data
 * stream field by field. Each of the three optional strings is preceded by a presence flag.
 * `addRemoteBroker` stores the fields as a row through the routing database query interface, which
 * is how the standby rebuilds its registry.
 */
package progress.message.ft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.db.EDatabaseException;
import progress.message.util.StringUtil;

/**
 * This class represents an information of a remote broker. 
 * Primarily used by the ReplicationManager for replicating
 * remote broker information to the standby broker.
 */ 
public class RemoteBrokerDescriptor {

    public static final byte CURRENT_VERSION = 0x01;
    

    private long m_cid;
    private String m_url;
    private String m_ftPeerUrl;
    private String m_user;
    private String m_password;
    private String m_node;
    private String m_broker;


    /**
     * Adds 8 for the client id and `lengthUTF` of url, node and broker. Each optional string adds
     * one flag byte, plus its `lengthUTF` when non-null. For example, a null user contributes just
     * 1.
     */
    public int length() 
    {
        return 8 + StringUtil.lengthUTF(m_url) 
            + 1 + (m_ftPeerUrl != null ? StringUtil.lengthUTF(m_ftPeerUrl) : 0)
            + 1 + (m_user != null ? StringUtil.lengthUTF(m_user) : 0)
            + 1 + (m_password != null ? StringUtil.lengthUTF(m_password) : 0)
            + StringUtil.lengthUTF(m_node)
            + StringUtil.lengthUTF(m_broker);
    }

    public void setClientId(long cid)
    {
        m_cid = cid;
    }
    public void setUrl(String url)
    {
        m_url = url;
    }
    public void setFtPeerUrl(String ftPeerUrl)
    {
        m_ftPeerUrl = ftPeerUrl;
    }
    public void setUser(String user)
    {
        m_user = user;
    }
    public void setPassword(String password)
    {
        m_password = password;
    }
    public void setNode(String node)
    {
        m_node = node;
    }
    public void setBroker(String broker)
    {
        m_broker = broker;
    }
    public long getClientId()
    {
        return m_cid; 
    }
    public String getUrl()
    {
        return m_url;
    }
    public String getFtPeerUrl()
    {
        return m_ftPeerUrl;
    }
    public String getUser()
    {
        return m_user;
    }
    public String getPassword()
    {
        return m_password;
    }
    public String getNode()
    {
        return m_node;
    }
    public String getBroker()
    {
        return m_broker;
    }
 
    
    /**
     * The `version` short is written with `writeByte`, so only its low 8 bits go out; -1 is sent
     * as 0xFF. url, node and broker are written unconditionally, and `writeUTF` throws
     * `NullPointerException` on null. It also throws `UTFDataFormatException` when a string
     * encodes to more than 65535 bytes.
     */
    public void writeToStream(DataOutput stream,
                              short version) 
            throws IOException 
    {
        stream.writeByte(version);
        stream.writeLong(m_cid);
        stream.writeUTF(m_url);
        // The presence flag comes before each optional string, so the reader knows whether a UTF
        // string follows.
        stream.writeBoolean(m_ftPeerUrl != null);
        if (m_ftPeerUrl != null) 
            stream.writeUTF(m_ftPeerUrl);
        stream.writeBoolean(m_user != null);
        if (m_user != null) 
            stream.writeUTF(m_user);
        stream.writeBoolean(m_password != null);
        if (m_password != null) 
            stream.writeUTF(m_password);
        stream.writeUTF(m_node);
        stream.writeUTF(m_broker);

    }

    /**
     * The `version` argument is not consulted, and the leading byte is read and discarded. An
     * optional field whose flag is false is left unchanged, which is null on a fresh instance.
     */
    public void readFromStream(DataInput stream, 
                               short version)
            throws IOException 
    {
        // skip version
        stream.readByte();

        m_cid      = stream.readLong();
        m_url      = stream.readUTF();
     
        if (stream.readBoolean()) 
            m_ftPeerUrl = stream.readUTF();
        if (stream.readBoolean()) 
            m_user      = stream.readUTF();
        if (stream.readBoolean()) 
            m_password  = stream.readUTF();

        m_node     = stream.readUTF();
        m_broker   = stream.readUTF();
    }

    public static RemoteBrokerDescriptor getRemoteBrokerDescriptor(
                                                       DataInput dis,
                                                       short version)
                 throws IOException 
    {
        // Builds a new instance, so absent optional fields come back as null.
        RemoteBrokerDescriptor s = new RemoteBrokerDescriptor();
        s.readFromStream(dis, version);
        return s;
    }
       
    public String toString() 
    {
        return "RemoteBrokerDescriptor [" +
            "m_cid:"           + m_cid +
            ", m_url:"         + m_url +
            ", m_ftPeerUrl:"   + m_ftPeerUrl +
            ", m_user:"        + m_user +
            ", m_password:"    + m_password +
            ", m_node:"        + m_node +
            ", m_broker:"      + m_broker +
            "]";
    }

    /**
     * The routing query takes node and broker before user and password. This order differs from
     * both the stream order and the setter order.
     */
    void addRemoteBroker(AgentRegistrar agentRegistrar)
                throws EDatabaseException {
        agentRegistrar.getBrokerDatabase().getIRoutingDBQ()
            .addRemoteBroker(getClientId(), getUrl(), 
                getFtPeerUrl(), getNode(), getBroker(), getUser(),
                getPassword());
    }
}
