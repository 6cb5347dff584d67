package progress.message.zclient;

import java.util.Vector;

/**
 * A user or group known to the broker's security. Besides its name it
 * keeps the subjects of the ACL entries that name it (so that deleting the
 * principal can delete them), whether it is one of the broker's internal
 * principals, whether it was created only because an ACL entry named it,
 * and the handle that stands for it when ACL entries are written to a
 * stream (its index in the table of principals written with them).
 */
public class ProgressPrincipal implements java.security.Principal
{
    /** the name of the principal */
    private String m_name;

    /** the subjects of the ACL entries for this principal */
    private final Vector<String> m_aclSubjects = new Vector<String>();

    /**
     * A principal counts as internal until told otherwise.
     */
    private boolean m_internalPrincipal = true;
    private boolean m_createdDueToACLEntry;
    private int m_streamHandle = -1;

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

    /** Principals are equal when they are of the same kind and have the same name. */
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        // The classes must match exactly, so a user and a group with the same name are not equal.
        if (o == null || o.getClass() != getClass())
            return false;
        String other = ((ProgressPrincipal) o).m_name;
        return (m_name == null) ? other == null : m_name.equals(other);
    }

    /**
     * This uses the name only, which keeps it consistent with equals.
     */
    public int hashCode()
    {
        return (m_name == null) ? 0 : m_name.hashCode();
    }

    /** Notes an ACL entry for this principal on the subject. @return this principal */
    public ProgressPrincipal addAclSubject(String subject)
    {
        // The check and the add are done under the list's lock, so a subject is never listed
        // twice.
        synchronized (m_aclSubjects)
        {
            if (!m_aclSubjects.contains(subject))
                m_aclSubjects.addElement(subject);
        }
        return this;
    }

    public void removeAclSubject(String subject)
    {
        m_aclSubjects.removeElement(subject);
    }

    /** @return the subjects of the ACL entries for this principal (the list itself) */
    public Vector<String> getAclSubjects()
    {
        // Callers that iterate the list should hold its lock.
        return m_aclSubjects;
    }

    /** @return the handle written for this principal in streams of ACL entries (-1: none yet) */
    public int getStreamHandle()
    {
        return m_streamHandle;
    }

    public void setStreamHandle(int handle)
    {
        m_streamHandle = handle;
    }

    public void setInternalPrincipal(boolean internal)
    {
        m_internalPrincipal = internal;
    }

    public boolean isInternalPrincipal()
    {
        return m_internalPrincipal;
    }

    public void setCreatedDueToACLEntry(boolean created)
    {
        m_createdDueToACLEntry = created;
    }

    public boolean isCreatedDueToACLEntry()
    {
        return m_createdDueToACLEntry;
    }
}
