package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;

/**
  * This is the sub-class of SecurityEvent for removing a routing user's ACL entry
  * from a routing node. The subject of the event is the node name.
  */
public final class DelRoutingUserAclEntryEvent extends SecurityEvent
{ 
    private RoutingUserAclEntry m_acl;

    DelRoutingUserAclEntryEvent(SecurityBean        source,
                                long                starttime, 
                                int                 vtime,
                                String              nodeName,
                                RoutingUserAclEntry acl)
    {
        super(source, starttime, vtime);
        m_subject = nodeName;
        m_acl = acl;
    }

    DelRoutingUserAclEntryEvent()
    {
    }

    RoutingUserAclEntry getAcl()
    {
        return m_acl;
    }

    void callProcessMethod(SecurityCache cache) 
    {
        cache.processDelRoutingUserAclEntryEvent(this);
    }

    public void updateSubjectSpace(AgentSubjectSpace ss) 
    {
        // Routing ACLs are kept by node name, not in the subject space.
    }

    short getType()
    {
        return DEL_ROUTING_USER_ACL_ENTRY_TYPE;
    }

    void serialize(ObjectOutput out) throws IOException 
    {
        super.serialize(out);
        out.writeUTF(m_subject);
        // Only the node name and the principal name are written. The entry's permission is not, so
        // a read entry has what the RoutingUserAclEntry constructor sets.
        out.writeUTF(m_acl.getPrincipal().getName());
    }

    void unserialize(ObjectInput in, SecurityCache cache) throws IOException 
    {      
        super.unserialize(in, cache);
        m_subject = in.readUTF();
        // The node name is read first because readAcl attaches the entry to it.
        m_acl = readAcl(in, cache, m_subject);
    }

    /**
     * Reads a principal name and makes an entry for it on the node; a routing user that the
     * cache lacks is rebuilt from its name.
     */
    static RoutingUserAclEntry readAcl(ObjectInput in, SecurityCache cache, String nodeName) throws IOException
    {
        // Reads exactly one UTF string. NewRoutingUserAclEntryEvent shares this layout and reads
        // its permission right after it.
        String name = in.readUTF();
        ProgressPrincipal p = cache.getPrincipal(name);
        if (p == null) {
            // An unknown name is always rebuilt as a user, never as a group.
            p = new ProgressPasswordUser(name, "");
        }
        return new RoutingUserAclEntry(p, nodeName);
    }
}
