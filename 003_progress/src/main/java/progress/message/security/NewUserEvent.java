package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.zclient.ProgressPasswordUser;

/**
 * A <code>NewUserEvent</code> adds a user, together with the sub-events that
 * come with every new user (membership of PUBLIC and the user's own ACL entries).
 */
public final class NewUserEvent extends SecurityEvent
{
    /**
     * Applied in array order by updateSubjectSpace, and written and read in that same order.
     */
    private SecurityEvent[] m_subevents;

    NewUserEvent(SecurityBean source,
                 long starttime,
                 int vtime,
                 ProgressPasswordUser user,
                 SecurityEvent[] subevents)
    {
        super(source, starttime, vtime);
        m_user = user;
        m_subevents = subevents;
    }

    NewUserEvent()
    {
    }

    SecurityEvent[] getSubevents()
    {
        return m_subevents;
    }

    void callProcessMethod(SecurityCache cache)
    {
        cache.processNewUserEvent(this);
    }

    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
        // The user itself changes nothing in the subject space; only its sub-events do.
        for (int i = 0; i < m_subevents.length; i++) {
            m_subevents[i].updateSubjectSpace(ss);
        }
    }

    short getType()
    {
        return NEW_USER_TYPE;
    }

    void serialize(ObjectOutput out) throws IOException
    {
        super.serialize(out);
        out.writeUTF(m_user.getName());
        byte[] pass = m_user.getTestPattern();
        // Length-prefixed so the reader can allocate the test pattern before reading it.
        out.writeInt(pass.length);
        out.write(pass);
        // Flag byte 0 means no routing node; 1 means the node name follows.
        if (m_user.getRoutingNodeName() == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1);
            out.writeUTF(m_user.getRoutingNodeName());
        }
        // Each sub-event is written by its own serialize and read back by readEvent.
        out.writeInt(m_subevents.length);
        for (int i = 0; i < m_subevents.length; i++) {
            m_subevents[i].serialize(out);
        }
    }

    /**
     * The user is not in the cache yet when the event is read, so the sub-events are pointed at
     * the user read here rather than at the placeholders they build for an unknown name.
     */
    void unserialize(ObjectInput in, SecurityCache cache) throws IOException
    {
        super.unserialize(in, cache);
        String username = in.readUTF();
        byte[] pass = new byte[in.readInt()];
        in.readFully(pass);
        m_user = new ProgressPasswordUser(username, pass);
        if (in.readByte() != 0) {
            m_user.setRoutingNodeName(in.readUTF());
        }
        m_subevents = new SecurityEvent[in.readInt()];
        for (int i = 0; i < m_subevents.length; i++) {
            SecurityEvent sub = readEvent(in, cache);
            // Only sub-events that carry a user or an ACL entry are repointed; the others are kept
            // as read.
            if (sub.m_user != null) {
                sub.m_user = m_user;
            }
            if (sub.m_aclEntry != null) {
                sub.m_aclEntry = sub.m_aclEntry.copyForPrincipal(m_user);
            }
            m_subevents[i] = sub;
        }
    }
}
