package progress.message.zclient;

import java.util.ArrayList;
import java.util.Vector;

public class ProgressPasswordUser extends ProgressPrincipal
{
    /** the password (or its transformed form) */
    private byte[] m_password;
    private Object m_externalGroups;
    private boolean m_internalPrincipal;
    private boolean m_createdDueToACLEntry;
    private String m_routingNodeName;

    public ProgressPasswordUser(String name, String password)
    {
        super(name);
        m_password = computeTestPattern(password);
    }

    /**
     * @return the test pattern of a password: the SHA-1 digest of its UTF-8
     *         bytes (bytes 6..13 are the DES key of the connect challenge)
     */
    public static byte[] computeTestPattern(String password)
    {
        if (password == null)
            password = "";
        try
        {
            return java.security.MessageDigest.getInstance("SHA-1").digest(
                password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new progress.message.util.EAssertFailure(e.toString(), e);
        }
    }

    /** Sets the test pattern (the stored password hash). */
    public void setPasswordHash(byte[] hash)
    {
        m_password = hash;
    }

    public ProgressPasswordUser(String name, byte[] password)
    {
        super(name);
        m_password = password;
    }

    public String getRoutingNodeName()
    {
        return m_routingNodeName;
    }

    public boolean isInternalPrincipal()
    {
        return m_internalPrincipal;
    }

    public ArrayList getExternalGroups()
    {
        return null;
    }

    public boolean isCreatedDueToACLEntry()
    {
        return m_createdDueToACLEntry;
    }

    /** @return the test pattern (the password hash) */
    public byte[] getTestPattern()
    {
        return m_password;
    }

    public void setExternalGroups(ArrayList arg0)
    {
        m_externalGroups = arg0;
    }

    public void setInternalPrincipal(boolean arg0)
    {
        m_internalPrincipal = arg0;
    }

    public void setCreatedDueToACLEntry(boolean arg0)
    {
        m_createdDueToACLEntry = arg0;
    }

    public Vector getGroups()
    {
        return null;
    }

    public void setExternalGroups(Object arg0)
    {
        m_externalGroups = arg0;
    }

    public void addGroup(ProgressGroup arg0)
    {
    }

    public void removeGroup(ProgressGroup arg0)
    {
    }

    public void setRoutingNodeName(String arg0)
    {
        m_routingNodeName = arg0;
    }

    public Object authenticate(String arg0)
    {
        return null;
    }
}
