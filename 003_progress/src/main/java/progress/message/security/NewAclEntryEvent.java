package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.SessionConfig;

/**
  * This is the sub-class of SecurityEvent for a new ACL entry:
  * the first entry of its principal on the subject.
  */
public final class NewAclEntryEvent extends SecurityEvent
{ 
    NewAclEntryEvent(SecurityBean      source,
                     long              starttime, 
                     int               vtime,
                     String            subject,
                     SubjectAclEntry   entry)
    {
        super(source, starttime, vtime);
        m_subject = subject;
        m_aclEntry = entry;
    }

    NewAclEntryEvent()
    {
    }

    void callProcessMethod(SecurityCache cache) 
    {
        cache.processNewAclEntryEvent(this);
    }

    public void updateSubjectSpace(AgentSubjectSpace ss) 
    {
        try {
            // A subject with bad syntax is logged as a warning instead of thrown, so the cache is
            // still reset.
            ss.put(m_subject, m_aclEntry);
        } catch (EInvalidSubjectSyntax e) {
            // STR089 is formatted with the subject as its only argument, {0}.
            String pattern = prAccessor.getString("STR089");
            Object[] args = {m_subject};
            SessionConfig.logMessage(MessageFormat.format(pattern, args), SessionConfig.getLevelWarning());
        }
        ss.resetCache();
    }

    short getType()
    {
        return NEW_ACL_ENTRY_TYPE;
    }

    void serialize(ObjectOutput out) throws IOException 
    {
        super.serialize(out);
        out.writeUTF(m_subject);
        out.writeUTF(m_aclEntry.getPrincipal().getName());
        // Each permission set is written as one byte, so only its low eight bits reach the reader.
        out.writeByte(m_aclEntry.getPosPermissions());
        out.writeByte(m_aclEntry.getNegPermissions());
    }

    void unserialize(ObjectInput in, SecurityCache cache) throws IOException 
    {      
        super.unserialize(in, cache);
        m_subject = in.readUTF();
        String pname = in.readUTF();
        ProgressPrincipal p;
        if ((p = cache.getPrincipal(pname)) == null) {
            // An unknown name becomes a group here. NewUserEvent replaces the principal for the
            // entries of a new user.
            p = new ProgressGroup(pname);
        }
        m_aclEntry = new SubjectAclEntry(p);
        // Java evaluates arguments left to right, so the positive byte is read before the negative
        // one, as serialize wrote them.
        m_aclEntry.setPermissions(in.readByte(), in.readByte());
    }

}
