/*
 * Configures the DN-member-reference provider for Active Directory, with fixed user and group
 * filters and userPrincipalName as the user name. Group members are read from the member
 * attribute.
 */
package com.bradetec.pso.pass.jndi;

public final class AdProvider extends AbstractDnMemberRefProvider {

    private static final String AD_USER_FILTER =   "(&(objectClass=user)(userPrincipalName=*))";
    private static final String AD_GROUP_FILTER =  "(&(objectClass=group)(groupType:1.2.840.113556.1.4.803:=2147483650))";
    private static final String AD_USERNAME_ATTR = "userPrincipalName";
    private static final String AD_PASSWORD_ATTR = "pwdCannotBeRead";
    private static final String AD_DN_MEMBER_REF_ATTR = "member";
    private static final String GROUP_NAME_ATTR = "cn";

    public AdProvider() {
        // The member attribute is in the group attribute list so queryGroupMembers can read it,
        // and false makes groups be identified by their relative name.
        super(   AD_USER_FILTER, AD_USERNAME_ATTR, AD_PASSWORD_ATTR,
                AD_GROUP_FILTER, new String[]{GROUP_NAME_ATTR, AD_DN_MEMBER_REF_ATTR}, GROUP_NAME_ATTR, false, AD_DN_MEMBER_REF_ATTR );
    }

    public boolean needUserDNFirstToAuthenticate() {
        return false;
    }
    
    public String getType() {
        return "AD";
    }
}
