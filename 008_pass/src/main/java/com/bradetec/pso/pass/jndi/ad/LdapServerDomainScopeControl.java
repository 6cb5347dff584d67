package com.bradetec.pso.pass.jndi.ad;

import javax.naming.ldap.Control;

/**
 * Non-critical Active Directory domain scope control
 * which carries no encoded value.
 */
public final class LdapServerDomainScopeControl implements Control {

	private static final long serialVersionUID = 7419143750223813932L;

	/**
	 * @see javax.naming.ldap.Control#getID()
	 */
	public String getID() {
		return "1.2.840.113556.1.4.1339";
	}

	/**
	 * @see javax.naming.ldap.Control#isCritical()
	 */
	public boolean isCritical() {
		// Non-critical, so a server that does not know this control ignores it instead of failing
		// the request.
		return false;
	}

	/**
	 * @see javax.naming.ldap.Control#getEncodedValue()
	 */
	public byte[] getEncodedValue() {
		// The control carries no value; only its ID is sent.
		return null;
	}

}
