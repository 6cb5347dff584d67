package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;

/**
  * This is the sub-class of SecurityEvent for adding a group member.
  * It holds the ProgressGroup object and the ProgressPasswordUser. 
  */
public final class AddGroupMemberEvent extends SecurityEvent
{
    /**
     * group and user must not be null, since serialize writes their names.
     */
    AddGroupMemberEvent(SecurityBean         source,
                        long                 starttime, 
                        int                  vtime,
                        ProgressGroup        group,
                        ProgressPasswordUser user)
    {
        super(source, starttime, vtime);
        m_group = group;
        m_user = user;
    }

    /**
     * For unserialize, which fills the fields.
     */
    AddGroupMemberEvent()
    {
    }

    void callProcessMethod(SecurityCache cache) 
    {
        cache.processAddGroupMemberEvent(this);
    }

    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
        // Membership changes touch no subject entries; only the cache is reset.
        ss.resetCache();
    }

    short getType()
    {
        return ADD_GROUP_MEMBER_TYPE;
    }

    void serialize(ObjectOutput out) throws IOException 
    {
        super.serialize(out);
        // Only names are written, and unserialize looks them up again in the receiving cache. The
        // group-then-user order must match unserialize.
        out.writeUTF(m_group.getName());
        out.writeUTF(m_user.getName());
    }

    void unserialize(ObjectInput in, SecurityCache cache) throws IOException 
    {      
        super.unserialize(in, cache);
        String groupname = in.readUTF();
        ProgressPrincipal p;
        if ((p = cache.getPrincipal(groupname)) instanceof ProgressGroup) {
            m_group = (ProgressGroup)p;
        } else {
            // A name that is not a group in the cache gets a fresh group object of that name.
            m_group = new ProgressGroup(groupname);
        }
        String username = in.readUTF();
        if ((p = cache.getPrincipal(username)) instanceof ProgressPasswordUser) {
            m_user = (ProgressPasswordUser)p;
        } else {
            // A name that is not a password user in the cache gets a fresh user with an empty
            // password.
            m_user = new ProgressPasswordUser(username, "");
        }
    }
}
