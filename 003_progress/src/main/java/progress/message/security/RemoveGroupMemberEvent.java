package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;

/**
  * This is the sub-class of SecurityEvent for removing a group member.
  * It holds the ProgressGroup object and the ProgressPasswordUser. 
  */
public final class RemoveGroupMemberEvent extends SecurityEvent
{
   /**
     * Creates a new RemoveGroupMemberEvent. This is the
     * "live" constructor, called when the event originates
     * locally. 
     */
    RemoveGroupMemberEvent(SecurityBean      source,
                           long              starttime, 
                           int               vtime,
                           ProgressGroup     group,
                           ProgressPasswordUser user)
    {
        super(source, starttime, vtime);
        m_group = group;
        m_user = user;
    }
    
    /**
      * Creates a new, uninitialized RemoveGroupMemberEvent.
      * Note that an uninitialized SecurityEvent is only valid for
      * use with readObject()! 
      */
    RemoveGroupMemberEvent()
    {
    }
    
    // ------------------------------------------------------------------------
    // SecurityEvent methods
    // ------------------------------------------------------------------------
    
    void callProcessMethod(SecurityCache cache) 
    {
        cache.processRemoveGroupMemberEvent(this);
    }
    
    /**
     * This method will update the ss with this event's definitions.
     */
    public void updateSubjectSpace(AgentSubjectSpace ss) {
        // Only the subject space cache is reset here; membership changes touch no subject entries.
        ss.resetCache();
    }
    
    short getType()
    {
        return REMOVE_GROUP_MEMBER_TYPE;
    }
    
    /**
     * Only names are written, not the principals, so reading back depends on the cache holding
     * them under the same names.
     */
    void serialize(ObjectOutput out) throws IOException 
    {
        super.serialize(out);
        out.writeUTF(m_group.getName());
        out.writeUTF(m_user.getName());
    }
    
    void unserialize(ObjectInput in, SecurityCache cache) throws IOException 
    {      
        super.unserialize(in, cache);
        String groupname = in.readUTF();
        ProgressPrincipal p;
        // The name is looked up in the cache first so the event refers to the cached group object;
        // a missing name or a principal of another kind yields a new group carrying only the name.
        if ((p = cache.getPrincipal(groupname)) instanceof ProgressGroup) {
            m_group = (ProgressGroup)p;
        } else {
            m_group = new ProgressGroup(groupname);
        }
        String username = in.readUTF();
        if ((p = cache.getPrincipal(username)) instanceof ProgressPasswordUser) {
            m_user = (ProgressPasswordUser)p;
        } else {
            // A user that no longer exists in the cache is rebuilt from its name with an empty
            // password, so an event read from the log always carries a non-null user.
            m_user = new ProgressPasswordUser(username, "");
        }
    }
    
}
