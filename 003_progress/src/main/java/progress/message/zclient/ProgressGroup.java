package progress.message.zclient;

import java.security.Principal;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * A group of the broker's security: its members by name. A user put into a
 * group also notes the group among its own groups.
 */
public class ProgressGroup extends ProgressPrincipal implements Group
{
    /** the members of the group, by name */
    private Hashtable m_members;

    public ProgressGroup(String name)
    {
        this(name, new Hashtable());
    }

    /**
     * @param name     the group name
     * @param members  the members, by name
     */
    public ProgressGroup(String name, Hashtable members)
    {
        super(name);
        m_members = members;
    }

    /** @return the members (Principal) */
    public Enumeration members()
    {
        // The caller enumerates a copy, so members can be added or removed while it iterates.
        return ((Hashtable) m_members.clone()).elements();
    }

    public boolean addMember(Principal member)
    {
        // Password users go through their own overload so that the user also records the group.
        if (member instanceof ProgressPasswordUser)
            return addMember((ProgressPasswordUser) member);
        if (member == null || member == this)
            return false;
        // The check and the put are done under the table's lock, so two members with one name can
        // never both be put; the first one stays.
        synchronized (m_members)
        {
            if (m_members.containsKey(member.getName()))
                return false;
            m_members.put(member.getName(), member);
        }
        return true;
    }

    public boolean addMember(ProgressPasswordUser user)
    {
        synchronized (m_members)
        {
            if (m_members.containsKey(user.getName()))
                return false;
            m_members.put(user.getName(), user);
        }
        // The user is told after the table's lock is released, so the two locks are never held
        // together.
        user.addGroup(this);
        return true;
    }

    public boolean removeMember(Principal member)
    {
        if (member instanceof ProgressPasswordUser)
            return removeMember((ProgressPasswordUser) member);
        return member != null && m_members.remove(member.getName()) != null;
    }

    public boolean removeMember(ProgressPasswordUser user)
    {
        // The entry stored under the name may be another object than the one passed; both are told
        // that they left the group.
        Object old = m_members.remove(user.getName());
        if (old instanceof ProgressPasswordUser)
            ((ProgressPasswordUser) old).removeGroup(this);
        user.removeGroup(this);
        return old != null;
    }

    public boolean isMember(ProgressPasswordUser user)
    {
        return isMember((Principal) user);
    }

    public boolean isMember(Principal member)
    {
        return member != null && isMember(member.getName(), new HashSet());
    }

    private boolean isMember(String name, HashSet visited)
    {
        // Nested groups are searched too. A group name that was already visited ends that branch,
        // so groups that contain each other do not recurse forever.
        if (!visited.add(getName()))
            return false;
        if (m_members.containsKey(name))
            return true;
        for (Enumeration e = members(); e.hasMoreElements(); )
        {
            Object o = e.nextElement();
            if (o instanceof ProgressGroup && ((ProgressGroup) o).isMember(name, visited))
                return true;
        }
        return false;
    }
}
