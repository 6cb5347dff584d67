// Stand-in for the interceptor SDK's SiteStub (outside code we do not have).
package com.actional.lg.interceptor.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The correlation of an interaction, carried inside a message so that the
 * interaction can be continued where the message is delivered.
 */
public class SiteStub implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final int MAGIC = 0x4C475353; // "LGSS"

    private final String m_flowID;
    private final String m_opID;
    private final String m_chainID;

    SiteStub(String flowID, String opID, String chainID)
    {
        m_flowID = flowID;
        m_opID = opID;
        m_chainID = chainID;
    }

    public String getFlowID() { return m_flowID; }
    public String getOpID() { return m_opID; }
    public String getChainID() { return m_chainID; }

    public byte[] serializeAsBytes() throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bos);
        out.writeInt(MAGIC);
        writeString(out, m_flowID);
        writeString(out, m_opID);
        writeString(out, m_chainID);
        out.flush();
        return bos.toByteArray();
    }

    /** Reads a stub written by {@link #serializeAsBytes()}; IOException for anything else. */
    public static Object deserialize(byte[] bytes) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        if (bytes.length < 4 || in.readInt() != MAGIC)
            throw new IOException("not a site stub");
        return new SiteStub(readString(in), readString(in), readString(in));
    }

    private static void writeString(DataOutputStream out, String s) throws IOException
    {
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    private static String readString(DataInputStream in) throws IOException
    {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
