package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;

/**
  * This is the sub-class of SecurityEvent for deleting a user or group.
  * It holds the principal and the subjects of the ACL entries it had,
  * which are deleted with it.
  */
public final class DelPrincipalEvent extends SecurityEvent
{
    /**
     * Rebuilt from its name and kind in unserialize when the cache does not hold it.
     */
    private ProgressPrincipal m_principal;
    /**
     * Subjects on which the principal had ACL entries. When this is empty, updateSubjectSpace only
     * resets the cache.
     */
    private Vector<String> m_deletedAclSubjects;

    DelPrincipalEvent(SecurityBean      source,
                      long              starttime, 
                      int               vtime,
                      ProgressPrincipal principal,
                      Vector<String>    deletedAclSubjects)
    {
        super(source, starttime, vtime);
        m_principal = principal;
        m_deletedAclSubjects = deletedAclSubjects;
    }

    /**
     * Left empty for reading; unserialize fills every field.
     */
    DelPrincipalEvent()
    {
    }

    ProgressPrincipal getPrincipal()
    {
        return m_principal;
    }

    Vector<String> getDeletedAclSubjects()
    {
        return m_deletedAclSubjects;
    }

    void callProcessMethod(SecurityCache cache) 
    {
        cache.processDelPrincipalEvent(this);
    }

    /**
     * The principal's ACL entries leave the subject space; an entry matches any other entry of
     * the same principal.
     */
    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
        for (int i = 0; i < m_deletedAclSubjects.size(); i++) {
            // A fresh entry for the principal is the match key, so the permissions it carries do
            // not matter.
            ss.removeSubjectObject(m_deletedAclSubjects.elementAt(i), new SubjectAclEntry(m_principal));
        }
        // Reset once after all the removals, not once per subject.
        ss.resetCache();
    }

    short getType()
    {
        return DEL_PRINCIPAL_TYPE;
    }

    void serialize(ObjectOutput out) throws IOException 
    {
        super.serialize(out);
        out.writeUTF(m_principal.getName());
        // 1 for a group, 0 for a user, so the principal can be rebuilt when the cache lacks it
        out.writeByte(m_principal instanceof ProgressGroup ? 1 : 0);
        // The count comes first so the reader can size the vector; the subjects follow in vector
        // order.
        out.writeInt(m_deletedAclSubjects.size());
        for (int i = 0; i < m_deletedAclSubjects.size(); i++) {
            out.writeUTF(m_deletedAclSubjects.elementAt(i));
        }
    }

    void unserialize(ObjectInput in, SecurityCache cache) throws IOException 
    {      
        super.unserialize(in, cache);
        String name = in.readUTF();
        boolean group = in.readByte() != 0;
        // A principal still in the cache is used before a rebuilt one.
        m_principal = cache.getPrincipal(name);
        if (m_principal == null) {
            m_principal = group ? new ProgressGroup(name) : new ProgressPasswordUser(name, "");
        }
        int count = in.readInt();
        m_deletedAclSubjects = new Vector<String>(count);
        for (int i = 0; i < count; i++) {
            m_deletedAclSubjects.addElement(in.readUTF());
        }
    }
}
