/*
 * Reads users and groups from a directory through two connections, one for users and one for
 * groups, and turns the search results into password users and groups for management and for
 * lookups by user id. Subclasses pass in the filters and attribute names, and fill in three hooks:
 * the filter that finds a user's groups, the attributes fetched for a user search, and the
 * resolution of a group's members. Each operation hands an anonymous SearchAction to
 * Connection.execute, which gets each search result together with the list that execute returns. A
 * null restriction set turns group filtering off. Every group list this class builds also gets an
 * "All Users" entry.
 */
package com.bradetec.pso.pass.jndi;

import com.bradetec.pso.pass.client.loginspi.InvalidUserNameException;
import com.bradetec.pso.pass.client.loginspi.PasswordUser;
import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.mf.IGroup;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * This class contains the implementation of for administrator actions and for
 * the login SPI.
 * It is extended by classes that provide attribute values
 * that are specific to the directory type such as Active Directory.
 * 
 *
 */
public abstract class AbstractProvider {

    static final Logger		LOGGER = Logger.getLogger(AbstractProvider.class.getName());

    private final String	userFilter_;
    private final String	userNameAttribute_;
    private final String	passwordAttribute_;

    /**
     * Passed as the returned attributes of every group search, so it must hold the group name
     * attribute, or each group is skipped. It must also hold whatever attribute queryGroupMembers
     * reads.
     */
    private final String[]	groupAttributeList_;
    private final String	groupFilter_;
    private final String	groupNameAttribute_;
    /**
     * When true, a group is identified by the value of its name attribute; otherwise it is
     * identified by the search result's relative name (see getGroupNameForSonic). Restriction sets
     * are matched against that identifier.
     */
    private final boolean	groupNameIsUnique_;

    protected AbstractProvider( String _userFilter, String _userNameAttr,
                                String _passwordAttr,
                                String _groupFilter, String[] _groupAttributeList,
                                String _groupNameAttr, boolean _groupNameIsUnique) {

        userFilter_ = _userFilter;
        userNameAttribute_ = _userNameAttr;
        passwordAttribute_ = _passwordAttr;

        groupAttributeList_ = _groupAttributeList;
        groupFilter_ = _groupFilter;
        groupNameAttribute_ = _groupNameAttr;
        groupNameIsUnique_ = _groupNameIsUnique;
    }

    public abstract String getType();
    
    public final String getUserFilter() { return userFilter_; }
    public final String getUserNameAttribute() { return userNameAttribute_; }
    public final String getPasswordAttribute() { return passwordAttribute_; }
    public final String[] getGroupAttributeList() { return groupAttributeList_; }
    public final String getGroupFilter() {return groupFilter_; }
    public final String getGroupNameAttribute() { return groupNameAttribute_; }
    public final boolean isGroupNameIsUnique() { return groupNameIsUnique_; }
    
    // Whether the client must first search for the user's distinguished
    //  name (DN) before it can authenticate through the login SPI.
    //  Active Directory does not require it.
    public abstract boolean needUserDNFirstToAuthenticate();

    /**
     * Returns the filter that selects the groups holding the user in the given search result;
     * getUserById passes it to getGroupsOfUser.
     */
    protected abstract String getGroupsOfUserFilter(SearchResult _result, Connection _userCtx ) throws NamingException;
    protected abstract String[] getSearchAttributesForUserById();
    protected abstract IPasswordUser[] queryGroupMembers(Connection _userCtx, final Attributes _attrs, Map _allUsersCache) throws NamingException;
  
    /**
     * Searches the user connection for entries whose user name attribute equals the escaped id,
     * and builds one user for each match that has a user name. With a non-null restriction set, a
     * user is kept only if it belongs to at least one permitted group besides "All Users". For
     * example, with restrictions {"admins"} and a user only in "staff", groups is ["All Users"],
     * its length is 1, the user is dropped, and null is returned.
     */
    public final JNDIPasswordUser getUserById(final String _id, final Connection _userCtx, final Connection _groupCtx, final Set _groupRestrictions ) throws NamingException {
        LOGGER.entering(AbstractProvider.class.getName(), "getUserById");
        final ArrayList state = _userCtx.execute( new SearchAction() {
            public void action( final ArrayList _state, final SearchResult _result ) throws NamingException {
                final Attributes attrs = _result.getAttributes();
                final Attribute uidAttr = attrs.get(getUserNameAttribute());
                if ( uidAttr != null ) {
                    final Attribute pwdAttr = attrs.get( getPasswordAttribute());
                    try {
                        final String userName = (String)uidAttr.get();
                        // The password value is cast to bytes and decoded as UTF-8; a missing
                        // password attribute gives a null password.
                        final String pwd = pwdAttr == null ? null : new String((byte[])pwdAttr.get(), "utf-8");
                        final String filter = getGroupsOfUserFilter( _result, _userCtx );
                        final String[] groups = getGroupsOfUser(_groupCtx, filter, _groupRestrictions);
                        final JNDIPasswordUser user = new JNDIPasswordUser(
                             userName, pwd, false, groups, _result.getName() );
                        if ( null == _groupRestrictions ) {
                            _state.add(user);
                        } else if ( groups.length > 1 ) { // More than the "All Users" group
                            _state.add(user);
                        }
                    } catch ( UnsupportedEncodingException e ) {
                        // Every Java platform must support UTF-8, so this only wraps the checked
                        // exception of the String constructor.
                        throw new IllegalStateException("UnsupportedEncodingException may not happen at this stage.");
                    }
                    LOGGER.fine("Got user with uid " + (String)uidAttr.get() +
                                                 " and RDN " + _result.getName());
                }
            }
        }, "(" + getUserNameAttribute() + "=" + escapeFilterValue(_id) + ")", getSearchAttributesForUserById() );
        // If several entries match the id, only the first one collected is returned.
        if ( state.size() > 0 ) {
            LOGGER.exiting(AbstractProvider.class.getName(), "getUserById", state.get(0));
            return (JNDIPasswordUser)state.get(0);
        }

        LOGGER.exiting(AbstractProvider.class.getName(), "getUserById", null);
        return null;
    }

    // Escapes the characters that are special in an LDAP search filter value (RFC 4515).
    static String escapeFilterValue(String _value) {
        // Escaping keeps an id such as "a*(b)" from changing the filter built in getUserById: it
        // becomes "a\2a\28b\29". Characters other than backslash, asterisk, parentheses and NUL
        // pass through unchanged, and null returns null.
        if ( _value == null ) {
            return null;
        }
        final StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < _value.length(); ++i) {
            final char c = _value.charAt(i);
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    /**
     * Lists every entry matching the user filter and fetches only the user name attribute, so each
     * user is built with no groups and a fixed password. Entries without a user name, and names
     * the JNDIPasswordUser constructor rejects with InvalidUserNameException, are logged and
     * skipped.
     */
    public final ArrayList getUsersForManagement( final Connection _userCtx, Set _groupRestrictions) throws NamingException {
            LOGGER.entering(AbstractProvider.class.getName(), "getUsersForManagement");
            ArrayList users =  _userCtx.execute( new SearchAction() {
            public void action( final ArrayList _state, final SearchResult _result ) throws NamingException {
                final Attributes attrs = _result.getAttributes();
                final Attribute uidAttr = attrs.get(getUserNameAttribute());
                if ( uidAttr == null ) {
                    LOGGER.warning("Ignored user with RDN " + _result.getName() +
                                   " because it does not have a user name.");
                } else {
                    try {
                        _state.add( new JNDIPasswordUser(
                                (String)uidAttr.get(), "Dummy Password", false, PasswordUser.NO_GROUPS, _result.getName() ) );
                        LOGGER.fine("Added username " + (String)uidAttr.get() +
                                                     " with RDN " + _result.getName());
                    } catch ( InvalidUserNameException e ) {
                        LOGGER.warning("A user with an invalid user name was encountered. The user name is " + (String)uidAttr.get() );
                    }
                }
            }
        }, getUserFilter(), new String[]{getUserNameAttribute()} );

        LOGGER.exiting(AbstractProvider.class.getName(), "getUsersForManagement");
        return users;
    }

    /*
        Note: The users cache is keyed off of the relative distinguished name,
        so group members outside the base DN are not resolved.
    */
    public final IGroup[] getGroupsForManagement(
                final Connection _userCtx, final Connection _groupCtx, final Map _allUsersCache, Set _groupRestrictions)  throws NamingException {

        // For each group result that has a name attribute, its members are resolved through
        // queryGroupMembers and the allUsers cache. Groups outside a non-null restriction set are
        // dropped, and the kept names are escaped. After the search, an "All Users" group holding
        // every cached user is appended, whatever the restrictions are.
        final ArrayList groups = _groupCtx.execute( new SearchAction() {
            public void action( final ArrayList _state, final SearchResult _result ) throws NamingException {

                final Attributes attrs = _result.getAttributes();

                // This search result is a group.
                final Attribute groupNameAttr = attrs.get(getGroupNameAttribute());
                if ( groupNameAttr != null ) {

                    // Get all the group users.
                    final IPasswordUser[] groupUsers = queryGroupMembers(_userCtx, attrs, _allUsersCache);

                    String rawName = getGroupNameForSonic(_result, groupNameAttr);
                    // The check uses the raw, unescaped name. For example, with the set {"Sales"},
                    // a group named "Sales" is kept and "HR" is dropped.
                    final boolean isRestricted = null != _groupRestrictions && ! _groupRestrictions.contains(rawName);
                    if ( ! isRestricted ) {
                        String groupName = Group.escapeGroupName( rawName );
                        final Group group = new Group(groupName, groupUsers);
                        if (LOGGER.isLoggable(Level.FINE)) { LOGGER.fine("Adding " + group.toString() ); };
                        _state.add(group);
                    }
                }
            }
        }, getGroupFilter(), getGroupAttributeList());


        // Add the special all users group.
        groups.add( new Group("All Users", (IPasswordUser[])_allUsersCache.values().toArray(new IPasswordUser[0])));

        // Convert the resultant list to an array.
        return (IGroup[])groups.toArray(new IGroup[groups.size()]);
    }

    /**
     * Applies the same restriction and escaping rules as getGroupsForManagement and then adds "All
     * Users" at the end, so the result always has at least one element. getUserById relies on that
     * when it compares the length with 1.
     */
    protected final String[] getGroupsOfUser(Connection _groupCtx, String _filter, Set _groupRestrictions) throws NamingException {
        ArrayList state = _groupCtx.execute( new SearchAction() {
            public void action( final ArrayList _state, final SearchResult _result ) throws NamingException {
                final Attributes attrs = _result.getAttributes();
                final Attribute groupNameAttr = attrs.get(getGroupNameAttribute());
                if ( groupNameAttr != null ) {
                    String rawName = getGroupNameForSonic(_result, groupNameAttr);
                    final boolean isRestricted = null != _groupRestrictions && ! _groupRestrictions.contains(rawName);
                    if ( ! isRestricted ) {

                        String groupName = Group.escapeGroupName( rawName );
                        _state.add(groupName);
                    }
                }
            }
        }, _filter, getGroupAttributeList());

        // All users joins every group.
        state.add( "All Users" );
        // Convert the resultant list to an array.
        return (String[])state.toArray(new String[state.size()]);
    }

    /**
     * Attribute.get() returns the first value of the name attribute. The relative name of a result
     * differs between entries even when their name attribute values are equal, which keeps groups
     * apart when names repeat.
     */
    final String getGroupNameForSonic(SearchResult _result, Attribute _groupNameAttr) throws NamingException {
            if ( isGroupNameIsUnique() ) {
                return (String)_groupNameAttr.get();
            } else {
                return  _result.getName();
            }
    }
}
