package progress.message.zclient;

import java.security.Principal;
import java.util.Enumeration;

/**
 * A principal that stands for a set of principals (users and groups).
 */
public interface Group extends Principal
{
    boolean addMember(Principal member);

    boolean removeMember(Principal member);

    /** @return true if the principal is a member, directly or through a member group */
    boolean isMember(Principal member);

    /** @return the direct members (Principal) */
    Enumeration members();
}
