package progress.message.zclient;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

public class ProgressGroup extends ProgressPrincipal
{
    /** the members of the group, by name */
    private Hashtable m_members;
    private boolean m_internalPrincipal;
    private boolean m_createdDueToACLEntry;

    public ProgressGroup(String name)
    {
        this(name, new Hashtable());
    }

    /**
     * @param name     the group name
     * @param members  the members, by name
     */
    public ProgressGroup(String name, Hashtable members)
    {
        super(name);
        m_members = members;
    }

    public boolean isInternalPrincipal()
    {
        return m_internalPrincipal;
    }

    public Enumeration members()
    {
        return null;
    }

    public void removeMember(ProgressPasswordUser arg0)
    {
    }

    public void addMember(ProgressPasswordUser arg0)
    {
    }

    public boolean isMember(ProgressPasswordUser arg0)
    {
        return false;
    }

    public boolean isCreatedDueToACLEntry()
    {
        return m_createdDueToACLEntry;
    }

    public void setInternalPrincipal(boolean arg0)
    {
        m_internalPrincipal = arg0;
    }

    public void addMember(Principal arg0)
    {
    }

    public void setCreatedDueToACLEntry(boolean arg0)
    {
        m_createdDueToACLEntry = arg0;
    }
}
