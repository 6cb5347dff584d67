package progress.message.zclient;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

public class ProgressGroup extends ProgressPrincipal
{
    private boolean m_internalPrincipal;
    private boolean m_createdDueToACLEntry;
    private String m_ctorArg0;
    private Hashtable m_ctorArg1;

    public ProgressGroup(String arg0)
    {
        m_ctorArg0 = arg0;
    }

    public ProgressGroup(String arg0, Hashtable arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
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
