package com.bradetec.pso.pass.jndi;

import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.mf.IGroup;

/**
 * A group read from the directory with the users that belong to it.
 */
public final class Group implements IGroup {

    private final String name_;
    private final IPasswordUser[] users_;

    /**
     * @param _name the (escaped) group name.
     * @param _users the members of the group.
     */
    public Group(final String _name, final IPasswordUser[] _users) {
        // Keeps the array itself, so later changes to it show through getUsers.
        name_ = _name;
        users_ = _users;
    }

    /**
     * Escapes a group name the way user names are escaped: every dot becomes
     * an exclamation mark ('!'), since the broker reserves dots.
     */
    public static String escapeGroupName(final String _rawName) {
        // For example, "sales.eu" becomes "sales!eu"; null stays null.
        return _rawName == null ? null : _rawName.replace('.', '!');
    }

    public String getName() {
        return name_;
    }

    public IPasswordUser[] getUsers() {
        return users_;
    }

    public String toString() {
        final StringBuffer buffer = new StringBuffer("Group ").append(name_).append(" with users [");
        if (users_ != null) {
            for (int i = 0; i < users_.length; i++) {
                // Every name is followed by ", ", so two users print as "Group g with users [u1,
                // u2, ]".
                buffer.append(users_[i].getName()).append(", ");
            }
        }
        return buffer.append(']').toString();
    }
}
