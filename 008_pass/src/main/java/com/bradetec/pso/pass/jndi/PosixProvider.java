/*
 * Configures a directory provider for the POSIX schema, where users are posixAccount entries named
 * by uid with userPassword and groups are posixGroup entries named by cn. A user's groups are
 * found by one filter that matches either the user's primary gidNumber or a memberUid value equal
 * to the user's login name. A group's members are gathered by two searches: users whose gidNumber
 * equals the group's, then users whose uid appears in the group's memberUid values. Both lists are
 * concatenated and returned as placeholder users carrying only a name.
 */
package com.bradetec.pso.pass.jndi;

import com.bradetec.pso.pass.client.loginspi.InvalidUserNameException;
import com.bradetec.pso.pass.client.loginspi.PasswordUser;
import com.bradetec.security.pass.client.IPasswordUser;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * Provider for directories using the POSIX schema
 * (posixAccount users and posixGroup groups).
 */
public final class PosixProvider extends AbstractProvider {

    /** Logger for this class. */
    static final Logger LOGGER = Logger.getLogger(PosixProvider.class.getName());

    private static final String POSIX_GROUP_FILTER = "(objectClass=posixGroup)";

    private static final String POSIX_USER_FILTER = "(objectClass=posixAccount)";

    private static final String POSIX_USERNAME_ATTR = "uid";

    private static final String POSIX_PASSWORD_ATTR = "userPassword";

    private static final String POSIX_UID_NUMBER_ATTR = "uidNumber";

    private static final String POSIX_GID_NUMBER_ATTR = "gidNumber";

    private static final String POSIX_MEMBER_UID_ATTR = "memberUid";

    private static final String GROUP_NAME_ATTR = "cn";

    /**
     * Passes, in order, the user filter, user name attribute, password attribute, group filter,
     * the attributes read for each group, the group name attribute and a true flag to the base
     * class.
     */
    public PosixProvider() {
        super(POSIX_USER_FILTER, POSIX_USERNAME_ATTR, POSIX_PASSWORD_ATTR,
                POSIX_GROUP_FILTER, new String[] {GROUP_NAME_ATTR, POSIX_GID_NUMBER_ATTR, POSIX_MEMBER_UID_ATTR}, GROUP_NAME_ATTR, true);
    }
    
    /**
     * @see com.bradetec.pso.pass.jndi.AbstractProvider#getType()
     */
    @Override
    public String getType() {
    	return "POSIX";
    }
    

    @Override
	public boolean needUserDNFirstToAuthenticate()
	{
		return true;
	}
    
    
    /**
     * Returns the attributes to search for when
     * querying the provider to lookup a user by
     * its user id.
     */
    @Override
    protected String[] getSearchAttributesForUserById() {
        // gidNumber is included so that a user search result can carry the value
        // getGroupsOfUserFilter reads.
        return new String[] {getUserNameAttribute(), getPasswordAttribute(), POSIX_UID_NUMBER_ATTR, POSIX_GID_NUMBER_ATTR};
    }

    /**
     * @see com.bradetec.pso.pass.jndi.AbstractProvider#getGroupsOfUserFilter(javax.naming.directory.SearchResult, com.bradetec.pso.pass.jndi.Connection)
     */
    @Override
    protected String getGroupsOfUserFilter(final SearchResult _result, final Connection _userCtx) throws NamingException {
    	// Builds (&<group filter>(|(gidNumber=N)(memberUid=name))); for example gidNumber 100 and
    	// uid jdoe give (&<group filter>(|(gidNumber=100)(memberUid=jdoe))).
    	StringBuffer filter = new StringBuffer("(&");
        filter.append(getGroupFilter());
        filter.append("(|");
        Attributes attrs = _result.getAttributes();
        // The result must carry gidNumber and the user name attribute, because attrs.get returns
        // null for an absent attribute and get() is called on it directly.
        String numericGid = (String) attrs.get(POSIX_GID_NUMBER_ATTR).get();
        filter.append('(').append(POSIX_GID_NUMBER_ATTR).append('=').append(numericGid).append(')');
        // Values are appended without escaping, so the filter relies on them holding no filter special characters.
        String userName = (String) attrs.get(getUserNameAttribute()).get();
        // The user's login name is matched against memberUid, so a group is found either as the
        // primary group or by a memberUid listing that name.
        filter.append('(').append(POSIX_MEMBER_UID_ATTR).append('=').append(userName).append(')');
        // The first parenthesis closes the OR group and the second closes the outer AND.
        filter.append(')');
        filter.append(')');
        return filter.toString();
    }
    
    /**
     * @see com.bradetec.pso.pass.jndi.AbstractProvider#queryGroupMembers(com.bradetec.pso.pass.jndi.Connection, javax.naming.directory.Attributes, java.util.Map)
     */
    @Override
    protected IPasswordUser[] queryGroupMembers(final Connection _userCtx, final Attributes _attributes, final Map _allUsersCache) throws NamingException {
    	// The group's attributes must hold gidNumber; for gidNumber 100 the primary filter is
    	// (&<user filter>(gidNumber=100)).
    	Attribute gidNumberAttr = _attributes.get(POSIX_GID_NUMBER_ATTR);
    	StringBuffer primaryMembersFilter = new StringBuffer("(&");
    	primaryMembersFilter.append(getUserFilter());
    	primaryMembersFilter.append('(').append(POSIX_GID_NUMBER_ATTR).append('=').append((String) gidNumberAttr.get()).append(')');
    	primaryMembersFilter.append(')');
    	ArrayList groupUsers = queryMembers(_userCtx, primaryMembersFilter);
    	
    	// memberUid is optional, so without it only primary members are returned; a user who is
    	// both primary and listed here appears twice, since the lists are appended without
    	// removing duplicates.
    	Attribute membersAttr = _attributes.get(POSIX_MEMBER_UID_ATTR);
        if (membersAttr != null && membersAttr.size() > 0) {
            StringBuffer secondaryMembersFilter = new StringBuffer("(&");
            secondaryMembersFilter.append(getUserFilter());
            secondaryMembersFilter.append("(|");
            for (int m=0; m<membersAttr.size(); m++) {
                // Each memberUid value is matched against the user name attribute, e.g. values jdoe and asmith
                // give (|(uid=jdoe)(uid=asmith)).
                secondaryMembersFilter.append('(').append(getUserNameAttribute()).append('=').append((String) membersAttr.get(m)).append(')');
            }
            // Closes the OR and the outer AND together.
            secondaryMembersFilter.append("))");

            ArrayList secondaryUsers = queryMembers(_userCtx, secondaryMembersFilter);
            groupUsers.addAll(secondaryUsers);
        }
        
        return (IPasswordUser[]) (IPasswordUser[])groupUsers.toArray(new IPasswordUser[groupUsers.size()]);
    }
    
    /**
     * Searches with the given filter, reading only the user name attribute; results without that
     * attribute are skipped, and names rejected by PasswordUser are logged and skipped.
     */
    private ArrayList queryMembers(final Connection _userCtx, final StringBuffer _membersFilter) throws NamingException {
    	return _userCtx.execute(new SearchAction() {
			public void action(final ArrayList _state, final SearchResult _result) throws NamingException {
				Attributes attrs = _result.getAttributes();
				Attribute uidAttr = attrs.get(getUserNameAttribute());
				if (uidAttr != null) {
					try {
						// The password is a fixed placeholder and the user has NO_GROUPS; only the
						// name comes from the directory.
						_state.add(new PasswordUser((String)uidAttr.get(), "Dummy Password", false, PasswordUser.NO_GROUPS));
					} catch (InvalidUserNameException e) {
						LOGGER.warning("A user with an invalid user name was encountered. The user name is " + (String)uidAttr.get());
					}
				}
			}
    	}, _membersFilter.toString(), new String[] {getUserNameAttribute()});
    }

}
