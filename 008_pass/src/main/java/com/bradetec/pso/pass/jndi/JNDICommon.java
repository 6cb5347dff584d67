package com.bradetec.pso.pass.jndi;

import com.bradetec.security.pass.mf.ConnectionException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Configuration shared by the JNDI authentication and management SPIs: the
 * directory URLs for users and groups, how to bind to them and which
 * directory layout (provider) is used.
 */
public abstract class JNDICommon {

    private static final Logger LOGGER = Logger.getLogger(JNDICommon.class.getName());

    /** Directory layout: AD, POSIX, X500 (groupOfUniqueNames) or X500-groupOfNames. */
    public static final String PROVIDER_TYPE = "PROVIDER_TYPE";
    /** LDAP URL of the user base, e.g. ldap://host:389/ou=People,dc=example,dc=com */
    public static final String USER_PROVIDER_URL = "USER_PROVIDER_URL";
    /** LDAP URL of the group base; the user URL when not set. */
    public static final String GROUP_PROVIDER_URL = "GROUP_PROVIDER_URL";
    /** DN (or user name) used to bind for searches. */
    public static final String SECURITY_PRINCIPAL = "SECURITY_PRINCIPAL";
    /** Password of the search principal. */
    public static final String SECURITY_CREDENTIALS = "SECURITY_CREDENTIALS";
    /** "ssl" for LDAPS. */
    public static final String SECURITY_PROTOCOL = "SECURITY_PROTOCOL";
    /** "true" to secure a plain connection with the StartTLS extension. */
    public static final String START_TLS_EXTENSION = "START_TLS_EXTENSION";
    /** URL of the JKS trust store used for LDAPS and StartTLS. */
    public static final String TRUST_KEYSTORE_URL = "TRUST_KEYSTORE_URL";
    public static final String TRUST_KEYSTORE_PASSWORD = "TRUST_KEYSTORE_PASSWORD";
    /** SASL mechanism to bind with (e.g. DIGEST-MD5, GSSAPI); simple bind when not set. */
    public static final String SASL_MECHANISM = "SASL_MECHANISM";
    /** Comma separated group names; only users of these groups are known. */
    public static final String GROUP_RESTRICTIONS = "GROUP_RESTRICTIONS";

    private HashMap configuration_ = new HashMap();
    private AbstractProvider provider_;
    private Set groupRestrictions_;

    protected JNDICommon() {
    }

    /**
     * Takes the configuration; values are read as strings.
     */
    protected final void configure(final HashMap _configuration) {
        configuration_ = _configuration == null ? new HashMap() : new HashMap(_configuration);
        provider_ = null;
        groupRestrictions_ = null;
        String restrictions = getString(GROUP_RESTRICTIONS);
        if (restrictions != null && restrictions.trim().length() > 0) {
            groupRestrictions_ = new HashSet();
            StringTokenizer tokens = new StringTokenizer(restrictions, ",");
            while (tokens.hasMoreTokens()) {
                String group = tokens.nextToken().trim();
                if (group.length() > 0) {
                    groupRestrictions_.add(group);
                }
            }
        }
    }

    /**
     * Forgets the configuration.
     */
    protected final void reset() {
        configuration_ = new HashMap();
        provider_ = null;
        groupRestrictions_ = null;
    }

    /**
     * Checks that the configuration names a user directory and a known provider.
     */
    protected final void validateConfiguration() throws ConnectionException {
        String url = getUserProvider();
        if (url == null || !url.toLowerCase().startsWith("ldap")) {
            throw new ConnectionException("Missing or invalid " + USER_PROVIDER_URL + ": " + url);
        }
        try {
            getProvider();
        } catch (IllegalStateException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
        if (LOGGER.isLoggable(java.util.logging.Level.FINE)) {
            LOGGER.fine("Configuration valid: provider " + getProvider().getType() + ", users " + url + ", groups " + getGroupProvider());
        }
    }

    private String getString(final String _key) {
        Object value = configuration_.get(_key);
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return new String((byte[])value);
        }
        if (value instanceof char[]) {
            return new String((char[])value);
        }
        return value.toString();
    }

    /**
     * The provider for the configured directory layout.
     */
    protected final AbstractProvider getProvider() {
        if (provider_ == null) {
            String type = getString(PROVIDER_TYPE);
            if (type == null || type.equalsIgnoreCase("X500")) {
                provider_ = new X500GroupOfUniqueNamesProvider();
            } else if (type.equalsIgnoreCase("X500-groupOfNames")) {
                provider_ = new X500GroupOfNamesProvider();
            } else if (type.equalsIgnoreCase("AD")) {
                provider_ = new AdProvider();
            } else if (type.equalsIgnoreCase("POSIX")) {
                provider_ = new PosixProvider();
            } else {
                throw new IllegalStateException("Unknown " + PROVIDER_TYPE + ": " + type);
            }
        }
        return provider_;
    }

    protected final String getUserProvider() {
        return getString(USER_PROVIDER_URL);
    }

    protected final String getGroupProvider() {
        String url = getString(GROUP_PROVIDER_URL);
        return url == null ? getUserProvider() : url;
    }

    protected final String getSecurityPrincipal() {
        return getString(SECURITY_PRINCIPAL);
    }

    protected final Object getSecurityCredentials() {
        return configuration_.get(SECURITY_CREDENTIALS);
    }

    protected final String getSecurityProtocol() {
        return getString(SECURITY_PROTOCOL);
    }

    protected final String getStartTlsExtension() {
        return getString(START_TLS_EXTENSION);
    }

    protected final String getTrustKeystoreUrl() {
        return getString(TRUST_KEYSTORE_URL);
    }

    protected final String getTrustKeystorePassword() {
        return getString(TRUST_KEYSTORE_PASSWORD);
    }

    protected final String getSaslMechanism() {
        return getString(SASL_MECHANISM);
    }

    /**
     * The groups users must belong to, or null for no restriction.
     */
    protected final Set getGroupRestrictions() {
        return groupRestrictions_;
    }
}
