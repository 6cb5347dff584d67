/*
 * Holds one client's identity and connection details (user and app ids, client id, interbroker
 * flag, last connected time and an optional security context) and converts them to and from a
 * binary stream. writeToStream and readFromStream must keep the same field order: a version byte,
 * two UTF strings, a long, a boolean, a long, then a presence flag, with the security context
 * following only when the flag is true. length estimates the serialized size from the same fields.
 */
package progress.message.ft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.util.StringUtil;
import progress.message.zclient.ClientSecurityContext;

public class ClientContextDescriptor 
{
    public static final byte CURRENT_VERSION = 1;

    private String m_userId;
    private String m_appId;
    private long   m_clientId;             //client id
    private boolean m_isInterbroker;      //yes if interbroker link
    private long   m_lastConnectedTime;    //end of the last client connected time
    private ClientSecurityContext m_csc;   //client security context

    public int length()
    {
        // Counts 8 bytes per long and 1 per boolean, plus one byte for the context presence flag.
        // For example, with no context the fixed part is 8 + 1 + 8 + 1 = 18 bytes, added to the
        // two string lengths.
        return StringUtil.lengthUTF(m_userId)
                + StringUtil.lengthUTF(m_appId)
                + Long.SIZE/Byte.SIZE
                + 1 //boolean
                + Long.SIZE/Byte.SIZE
                + 1
                + ( ( m_csc!= null )?m_csc.length():0);
    }

    public void setUserId(String uid)
    {
        m_userId = uid;
    }

    public void setAppId(String appid)
    {
        m_appId = appid;
    }

    public void setClientId(long cid)
    {
        m_clientId = cid;
    }

    public void setCSC(ClientSecurityContext csc)
    {
        m_csc = csc;
    }

    public void setInterbroker(boolean isIB)
    {
        m_isInterbroker = isIB;
    }

    public void setLastConnectedTime(long lst)
    {
        m_lastConnectedTime = lst;
    }

    public String getUserId()
    {
        return m_userId;
    }

    public String getAppId()
    {
       return m_appId;
    }

    public long getClientId()
    {
        return m_clientId;
    }

    public ClientSecurityContext getCSC()
    {
        return m_csc;
    }

    public boolean getInterbroker()
    {
        return m_isInterbroker;
    }

    public long getLastConnectedTime()
    {
        return m_lastConnectedTime;
    }

    public void writeToStream( DataOutput stream, short version ) throws IOException
    {
        // The short version is narrowed to one byte.
        stream.writeByte( (byte) version );
        // writeUTF stores each string with a two-byte length prefix, so each id is limited to
        // 65535 encoded bytes.
        stream.writeUTF( m_userId );
        stream.writeUTF( m_appId );
        stream.writeLong( m_clientId );
        stream.writeBoolean( m_isInterbroker );
        stream.writeLong( m_lastConnectedTime );
        if ( m_csc != null )
        {
            stream.writeBoolean( true );
            m_csc.serialize( stream );
        }
        else
            stream.writeBoolean( false );
    }

    public void readFromStream( DataInput stream, short version ) throws IOException
    {
        // The version byte is consumed to keep the stream aligned, but its value is not checked.
        stream.readByte();
        
        m_userId = stream.readUTF();
        m_appId = stream.readUTF();
        m_clientId = stream.readLong();
        m_isInterbroker = stream.readBoolean();
        m_lastConnectedTime = stream.readLong();
        // When the flag is false, m_csc keeps whatever value it had before the read.
        if ( stream.readBoolean() )
            m_csc = ClientSecurityContext.unserialize( stream );
    }

    public String toString()
    {
        return "ClientContextDescriptor ["
                + "m_clientId:" + m_clientId
                + ", m_userId:" + m_userId
                + ", m_appId:" + m_appId
                + ", m_isInterbroker:" + m_isInterbroker
                + ", m_lastConnectedTime:" + m_lastConnectedTime
                + ", m_csc:" + m_csc
                + "]";
    }

}
