package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Vector;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.SessionConfig;

/**
  * This is the sub-class of ACL actions for ACL operations
  * deriving from SubjectAclEntry.equals(). That is, an add
  * to a subject where not two SubjectAclEntries for the same subject 
  * reference the same Principal.
  */
public final class UpdateAclEntryEvent extends SecurityEvent
{ 
    private SubjectAclEntry m_newEntry;
    
   /**
     * Creates a new UpdateAclEntryEvent. This is the "live"
     * constructor, called when the event originates locally. 
     */
    UpdateAclEntryEvent(SecurityBean      source,
                        long              starttime, 
                        int               vtime,
                        String            subject,
                        SubjectAclEntry   oldEntry,
                        SubjectAclEntry   newEntry)
    {
        super(source, starttime, vtime);
        m_subject = subject;
        m_aclEntry = oldEntry;
        m_newEntry = newEntry;
    }
  
    /**
      * Creates a new, uninitialized UpdateAclEntryEvent.
      * Note that an uninitialized SecurityEvent is only valid for
      * use with readObject()! 
      */
    UpdateAclEntryEvent()
    {
    }
    
    // ------------------------------------------------------------------------
    // UpdateAclEntryEvent methods
    // ------------------------------------------------------------------------

    /**
      * Return the SubjectAclEntry target (the new entry) of the event, or
      * null if none.
      */
    public SubjectAclEntry getNewEntry()
    {
        return m_newEntry;
    }
    
    // ------------------------------------------------------------------------
    // SecurityEvent methods
    // ------------------------------------------------------------------------
    
    void callProcessMethod(SecurityCache cache) 
    {
        cache.processUpdateAclEntryEvent(this);
    }
    
    /**
     * This method will update the ss with this event's definitions.
     */
    public void updateSubjectSpace(AgentSubjectSpace ss) 
    {
        try {
            // Here the subject space receives the old entry object held in the event.
            ss.put(m_subject, m_aclEntry);
        } catch (EInvalidSubjectSyntax e) {
            String pattern = prAccessor.getString("STR135");
            Object[] args = {m_subject};
            SessionConfig.logMessage(MessageFormat.format(pattern, args), SessionConfig.getLevelWarning());
        }
        ss.resetCache();
    }
    
    short getType()
    {
        return UPDATE_ACL_ENTRY_TYPE;
    }
    
    void serialize(ObjectOutput out) throws IOException 
    {
        super.serialize(out);
        out.writeUTF(m_subject);
        // Only the principal name and the new permission bytes are written; the old entry is found
        // again from the cache when the event is read.
        out.writeUTF(m_aclEntry.getPrincipal().getName());
        out.writeByte(m_newEntry.getPosPermissions());
        out.writeByte(m_newEntry.getNegPermissions());
    }
    
    void unserialize(ObjectInput in, SecurityCache cache) throws IOException 
    {      
        super.unserialize(in, cache);
        m_subject = in.readUTF();
        String  pname = in.readUTF();
        ProgressPrincipal p;
        if ((p=cache.getPrincipal(pname)) == null) {
            // An unknown principal name is rebuilt as a group, so an entry whose user has since
            // been deleted still reads without failing.
            p = new ProgressGroup(pname);
        }
        m_aclEntry = new SubjectAclEntry(p);
        Vector acls = cache.getAclEntries(m_subject);
        // When the cache already has an entry for this principal, that cached instance is used as
        // the old entry, relying on SubjectAclEntry.equals matching by principal.
        if (acls.contains(m_aclEntry)) {
            m_aclEntry = (SubjectAclEntry)acls.elementAt(acls.indexOf(m_aclEntry));
        }
        
        m_newEntry = new SubjectAclEntry(p);
        // The arguments are read left to right, so the positive permissions are read first and
        // then the negative ones, matching the write order.
        m_newEntry.setPermissions(in.readByte(), in.readByte());
    }
    
}
