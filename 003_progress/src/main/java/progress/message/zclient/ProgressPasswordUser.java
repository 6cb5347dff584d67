package progress.message.zclient;

import java.util.ArrayList;
import java.util.Vector;

public class ProgressPasswordUser extends ProgressPrincipal
{
    /** the password (or its transformed form) */
    private byte[] m_password;
    private ArrayList m_externalGroups;
    /** the groups (ProgressGroup) the user is a member of */
    private final Vector m_groups = new Vector();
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
        // A null password gives the same test pattern as an empty one.
        if (password == null)
            password = "";
        try
        {
            return java.security.MessageDigest.getInstance("SHA-1").digest(
                password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-1, so this is treated as an assertion failure.
            throw new progress.message.util.EAssertFailure(e.toString(), e);
        }
    }

    /** Sets the test pattern (the stored password hash). */
    public void setPasswordHash(byte[] hash)
    {
        m_password = hash;
    }

    /**
     * The bytes are stored as given and are taken to be the test pattern already; no hash is
     * computed.
     */
    public ProgressPasswordUser(String name, byte[] password)
    {
        super(name);
        m_password = password;
    }

    public String getRoutingNodeName()
    {
        return m_routingNodeName;
    }

    /** @return the groups an external authentication gave the user (null: none) */
    public ArrayList getExternalGroups()
    {
        return m_externalGroups;
    }

    /** @return the test pattern (the password hash) */
    public byte[] getTestPattern()
    {
        return m_password;
    }

    public void setExternalGroups(ArrayList groups)
    {
        m_externalGroups = groups;
    }

    /** @return the groups (ProgressGroup) the user is a member of (the list itself) */
    public Vector getGroups()
    {
        // Callers that iterate the list should hold its lock, as addGroup does.
        return m_groups;
    }

    /** Notes that the user is a member of the group (the group calls it). */
    public void addGroup(ProgressGroup group)
    {
        synchronized (m_groups)
        {
            // The check and the add are done under the list's lock so a group is never listed
            // twice. Groups are equal by class and name, so another group object with the same
            // name counts as already listed.
            if (!m_groups.contains(group))
                m_groups.addElement(group);
        }
    }

    public void removeGroup(ProgressGroup group)
    {
        m_groups.removeElement(group);
    }

    public void setRoutingNodeName(String arg0)
    {
        m_routingNodeName = arg0;
    }

    /** @return true if the password's test pattern is the user's */
    public boolean authenticate(String password)
    {
        // A user without a test pattern never authenticates.
        return m_password != null && java.security.MessageDigest.isEqual(m_password, computeTestPattern(password));
    }
}
