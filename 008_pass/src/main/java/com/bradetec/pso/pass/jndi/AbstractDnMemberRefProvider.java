package com.bradetec.pso.pass.jndi;

import com.bradetec.security.pass.client.IPasswordUser;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * Base class for providers whose groups reference their members by
 * distinguished name, such as AdProvider.
 *
 */
abstract class AbstractDnMemberRefProvider extends AbstractProvider {

    static final Logger		LOGGER = Logger.getLogger(AbstractDnMemberRefProvider.class.getName());

    private final String	dnMemberRefAttribute_;

    public AbstractDnMemberRefProvider( String _userFilter,
                                        String _userNameAttr,
                                        String _passwordAttr,
                                        String _groupFilter,
                                        String[] _groupAttributeList,
                                        String _groupNameAttr,
                                        boolean _groupNameIsUnique,
                                        String _dnMemberRefAttr) {
        super(_userFilter, _userNameAttr, _passwordAttr, _groupFilter, _groupAttributeList, _groupNameAttr, _groupNameIsUnique);
        dnMemberRefAttribute_ = _dnMemberRefAttr;
    }


    protected String[] getSearchAttributesForUserById() {
        return new String[] {getUserNameAttribute(), getPasswordAttribute()};
    }
    /**
     * Builds "(&" + group filter + "(" + member attribute + "=" + full DN + "))". For example, a
     * member attribute "member" and a DN "cn=a,dc=x" give (&<groupFilter>(member=cn=a,dc=x)). The
     * DN is escaped as an LDAP filter value.
     */
    protected String getGroupsOfUserFilter(SearchResult _result, Connection _userCtx ) throws NamingException {

        final StringBuffer filter = new StringBuffer("(&");
        filter.append(getGroupFilter());
        final String rdn = _result.getName();
        final String dn = _userCtx.constructDistinguishedName(rdn);
        filter.append('(').append(dnMemberRefAttribute_).append('=').append(escapeFilterValue(dn)).append(')');
        filter.append(')');
        return filter.toString();
    }

    protected IPasswordUser[] queryGroupMembers(Connection _userCtx, final
                                                Attributes _attrs, Map _allUsersCache ) throws NamingException {

        // Every value of this attribute is a full DN. It must be converted to a relative name
        // before it can be looked up in the users cache.
        final Attribute dnMemberRefAttr = _attrs.get(dnMemberRefAttribute_);
        if ( dnMemberRefAttr != null && dnMemberRefAttr.size() > 0) {

            final ArrayList groupUsersTemp = new ArrayList();

            for(int i=0; i < dnMemberRefAttr.size(); ++i) {

                final String distinguishedName = (String)dnMemberRefAttr.get(i);
                final Name relative = _userCtx.constructRelativeDistinguishedName(distinguishedName);
                // A null result means the DN does not lie under the connection's base DN. That
                // member is logged and skipped.
                if ( relative == null ) {

                    // This situation may actually occur since AD may allow any distinguished name to be
                    //  a member of the group even though it may be outside the base distinguished name.
                    //  This is generally only to support importing users from another domain but should always be mapped
                    //  to an object in a local group per best practices.
                    LOGGER.warning("The distinguished name " + distinguishedName + " is not withing the base DN " + " while querying group members.");
                }
                else {

                    // For a user to be a member of the group it must exist as a user (in the above user search filter)
                    //  and it must exist within the context of the base DN so that we have all of the user information.
                    JNDIPasswordUser user = (JNDIPasswordUser)_allUsersCache.get(relative.toString());
                    // The cache is keyed by relative DN text. A member that the user filter did
                    // not return is logged and skipped.
                    if (user == null ) {

                        LOGGER.warning("The relative distinguished name " + relative.toString() + " is not in user cache while querying group members.");
                    }
                    else {

                        groupUsersTemp.add(user);
                    }
                }
                
            }

            // May be empty if no member could be resolved, even though the attribute had values.
            return (IPasswordUser[])groupUsersTemp.toArray(new IPasswordUser[groupUsersTemp.size()]);
        }
        else {

            // This situation should not occur since a group should have atleast one member since an empty group is
            //  of little value.
           LOGGER.info("Group has no members.");
           // Returns an empty array rather than null, so callers can iterate without a null check.
           return new IPasswordUser[]{};
        }
        
    }
}
