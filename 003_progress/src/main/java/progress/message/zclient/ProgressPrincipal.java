package progress.message.zclient;

public class ProgressPrincipal implements java.security.Principal
{
    /** the name of the principal */
    private String m_name;

    public ProgressPrincipal(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public String toString()
    {
        return m_name;
    }

    private boolean m_internalPrincipal;
    private boolean m_createdDueToACLEntry;

    public ProgressPrincipal addAclSubject(String arg0)
    {
        return null;
    }

    public void removeAclSubject(String arg0)
    {
    }

    public Object getAclSubjects()
    {
        return null;
    }

    public ProgressPrincipal getStreamHandle()
    {
        return null;
    }

    public void setInternalPrincipal(boolean arg0)
    {
        m_internalPrincipal = arg0;
    }

    public void setCreatedDueToACLEntry(boolean arg0)
    {
        m_createdDueToACLEntry = arg0;
    }

    public boolean isInternalPrincipal()
    {
        return m_internalPrincipal;
    }

    public boolean isCreatedDueToACLEntry()
    {
        return m_createdDueToACLEntry;
    }
}
