package com.bradetec.pso.pass.jndi.ad;

import com.sun.jndi.ldap.BerEncoder;

import java.io.IOException;

import javax.naming.ldap.Control;

/**
 * Non-critical Active Directory search options control
 * carrying the BER encoded search flags.
 */
public final class LdapServerSearchOptions implements Control {

	private static final long serialVersionUID = -849878293381747101L;

	public static final int SERVER_SEARCH_FLAG_DOMAIN_SCOPE = 1;

	public static final int SERVER_SEARCH_FLAG_PHANTOM_ROOT = 2;

	private final byte[] encodedValue_;

	/**
	 * Constructor taking the flags to set.
	 */
	public LdapServerSearchOptions(final int _flags) throws IOException {
		super();
		BerEncoder berencoder = new BerEncoder(32);
		// Encodes a SEQUENCE (tag 48) holding one INTEGER with the flags.
		berencoder.beginSeq(48);
		// Flags may be combined, e.g. DOMAIN_SCOPE | PHANTOM_ROOT gives 3.
		berencoder.encodeInt(_flags);
		berencoder.endSeq();
		// The trimmed buffer holds only the written bytes, not the full 32-byte initial buffer.
		encodedValue_ = berencoder.getTrimmedBuf();
	}

	/**
	 * @see javax.naming.ldap.Control#getID()
	 */
	public String getID() {
		return ("1.2.840.113556.1.4.1340");
	}

	/**
	 * @see javax.naming.ldap.Control#isCritical()
	 */
	public boolean isCritical() {
		return false;
	}

	/**
	 * @see javax.naming.ldap.Control#getEncodedValue()
	 */
	public byte[] getEncodedValue() {
		return encodedValue_;
	}

}
