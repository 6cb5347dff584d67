package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.RoutingUserAclEntry;

/**
  * This is the sub-class of SecurityEvent for a routing user's ACL entry on a
  * routing node. The subject of the event is the node name.
  */
public final class NewRoutingUserAclEntryEvent extends SecurityEvent
{ 
    private RoutingUserAclEntry m_acl;

    NewRoutingUserAclEntryEvent(SecurityBean        source,
                                long                starttime, 
                                int                 vtime,
                                String              nodeName,
                                RoutingUserAclEntry acl)
    {
        super(source, starttime, vtime);
        m_subject = nodeName;
        m_acl = acl;
    }

    NewRoutingUserAclEntryEvent()
    {
    }

    RoutingUserAclEntry getAcl()
    {
        return m_acl;
    }

    void callProcessMethod(SecurityCache cache) 
    {
        cache.processNewRoutingUserAclEntryEvent(this);
    }

    public void updateSubjectSpace(AgentSubjectSpace ss) 
    {
        // Routing ACLs are kept by node name, not in the subject space.
    }

    short getType()
    {
        return NEW_ROUTING_USER_ACL_ENTRY_TYPE;
    }

    void serialize(ObjectOutput out) throws IOException 
    {
        super.serialize(out);
        out.writeUTF(m_subject);
        // The node name, then the principal name, is the same layout DelRoutingUserAclEntryEvent
        // writes; the permission follows as a boolean.
        out.writeUTF(m_acl.getPrincipal().getName());
        out.writeBoolean(m_acl.getPermission());
    }

    void unserialize(ObjectInput in, SecurityCache cache) throws IOException 
    {      
        super.unserialize(in, cache);
        m_subject = in.readUTF();
        // readAcl consumes exactly the principal name, so the permission boolean is next in the
        // stream.
        m_acl = DelRoutingUserAclEntryEvent.readAcl(in, cache, m_subject);
        // Set after the entry is built, since readAcl does not read it.
        m_acl.setPermission(in.readBoolean());
    }
}
