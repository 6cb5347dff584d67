package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPrincipal;

/**
  * This is the sub-class of SecurityEvent for removing permissions from an ACL entry.
  * It holds the cached entry and the permissions to remove; with no permissions
  * (a null delete entry) the whole entry is removed.
  */
public final class DelAclEntryEvent extends SecurityEvent
{ 
    private SubjectAclEntry m_delEntry;

    /**
     * aclEntry is the principal's entry for the subject. A null delEntry means the whole entry is
     * removed.
     */
    DelAclEntryEvent(SecurityBean      source,
                     long              starttime, 
                     int               vtime,
                     String            subject,
                     SubjectAclEntry   aclEntry,
                     SubjectAclEntry   delEntry)
    {
        super(source, starttime, vtime);
        m_subject = subject;
        m_aclEntry = aclEntry;
        m_delEntry = delEntry;
    }

    DelAclEntryEvent()
    {
    }

    /**
      * Return the permissions to remove, or null when the whole entry is removed.
      */
    public SubjectAclEntry getDelEntry()
    {
        return m_delEntry;
    }

    void callProcessMethod(SecurityCache cache) 
    {
        cache.processDelAclEntryEvent(this);
    }

    /**
     * The cached entry has been changed in place by the time listeners are told; it leaves the
     * subject space only when it was removed as a whole or has no permissions left.
     */
    public void updateSubjectSpace(AgentSubjectSpace ss) 
    {
        if (m_delEntry == null || m_aclEntry.isEmpty()) {
            ss.removeSubjectObject(m_subject, m_aclEntry);
        }
        ss.resetCache();
    }

    short getType()
    {
        return DEL_ACL_ENTRY_TYPE;
    }

    void serialize(ObjectOutput out) throws IOException 
    {
        super.serialize(out);
        out.writeUTF(m_subject);
        // Only the principal's name is written. The receiver finds its cached entry again.
        out.writeUTF(m_aclEntry.getPrincipal().getName());
        if (m_delEntry == null) {
            // A flag byte: 0 for the whole entry, or 1 followed by the positive and then the
            // negative permission bytes.
            out.writeByte(0);
        } else {
            out.writeByte(1);
            out.writeByte(m_delEntry.getPosPermissions());
            out.writeByte(m_delEntry.getNegPermissions());
        }
    }

    void unserialize(ObjectInput in, SecurityCache cache) throws IOException 
    {      
        super.unserialize(in, cache);
        m_subject = in.readUTF();
        String pname = in.readUTF();
        ProgressPrincipal p;
        // A principal unknown to the cache is taken as a group.
        if ((p = cache.getPrincipal(pname)) == null) {
            p = new ProgressGroup(pname);
        }
        m_aclEntry = new SubjectAclEntry(p);
        // the cached entry of the principal is the one the event acts on
        Vector acls = cache.getAclEntries(m_subject);
        // If the subject has no matching cached entry, the freshly built entry is kept.
        if (acls.contains(m_aclEntry)) {
            m_aclEntry = (SubjectAclEntry)acls.elementAt(acls.indexOf(m_aclEntry));
        }
        if (in.readByte() != 0) {
            m_delEntry = new SubjectAclEntry(p);
            // Java evaluates arguments left to right, so the first byte read is the positive set,
            // matching serialize.
            m_delEntry.setPermissions(in.readByte(), in.readByte());
        }
    }
}
