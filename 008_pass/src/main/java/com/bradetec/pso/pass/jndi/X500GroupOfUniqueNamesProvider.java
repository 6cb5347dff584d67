/*
 * Configures a directory provider where users are inetOrgPerson entries named by uid with
 * userPassword, and groups are groupOfUniqueNames entries named by cn. It differs from the
 * groupOfNames provider only in the group filter, the uniqueMember reference attribute and the
 * type string.
 */
package com.bradetec.pso.pass.jndi;

public final class X500GroupOfUniqueNamesProvider extends AbstractDnMemberRefProvider {

    private static final String X500_USER_FILTER = "(objectclass=inetOrgPerson)";

    private static final String X500_GROUP_FILTER = "(objectclass=groupOfUniqueNames)";

    private static final String X500_USERNAME_ATTR = "uid";

    private static final String X500_PASSWORD_ATTR = "userPassword";

    private static final String X500_DN_MEMBER_REF_ATTR = "uniqueMember";

    private static final String GROUP_NAME_ATTR = "cn";

    public X500GroupOfUniqueNamesProvider() {
        // uniqueMember is read for each group and is also passed as the final argument, the member
        // reference attribute.
        super(X500_USER_FILTER, X500_USERNAME_ATTR, X500_PASSWORD_ATTR,
                X500_GROUP_FILTER, new String[] { GROUP_NAME_ATTR,
                        X500_DN_MEMBER_REF_ATTR }, GROUP_NAME_ATTR, true,
                X500_DN_MEMBER_REF_ATTR);
    }
    
    @Override
	public boolean needUserDNFirstToAuthenticate()
	{
		return true;
	}  
    
    /**
     * @see com.bradetec.pso.pass.jndi.AbstractProvider#getType()
     */
    @Override
    public String getType() {
        return "X500";
    }
}
