package progress.message.zclient;

public class ProgressPrincipal implements java.security.Principal
{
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
