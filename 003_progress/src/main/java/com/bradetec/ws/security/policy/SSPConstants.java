package com.bradetec.ws.security.policy;

import javax.xml.namespace.QName;

/**
 * Names of the broker's own extensions to WS-SecurityPolicy: the key store entry and password
 * that a policy may carry for a token, the token reference model, and the subject key identifier.
 */
public abstract class SSPConstants
{
    /**
     * The names below use this namespace, so policy documents must use this exact string for their
     * elements to match.
     */
    public static final String NSURI = "http://www.vendor.example/2005/06/wssp-ext";

    public static final String DEFAULT_PREFIX = "ssp";

    public static final String LN_KEYSTORE_ENTRY = "KeyStoreEntry";
    /**
     * QNames compare by namespace and local part; DEFAULT_PREFIX only affects how a name is
     * written.
     */
    public static final QName QN_KEYSTORE_ENTRY = new QName(NSURI, LN_KEYSTORE_ENTRY, DEFAULT_PREFIX);

    public static final String LN_ALIAS = "Alias";
    public static final QName QN_ALIAS = new QName(NSURI, LN_ALIAS, DEFAULT_PREFIX);

    public static final String LN_PRIVATE_KEY_PASSWORD = "PrivateKeyPassword";
    public static final QName QN_PRIVATE_KEY_PASSWORD = new QName(NSURI, LN_PRIVATE_KEY_PASSWORD, DEFAULT_PREFIX);

    public static final String LN_PASSWORD = "Password";
    public static final QName QN_PASSWORD = new QName(NSURI, LN_PASSWORD, DEFAULT_PREFIX);

    /**
     * Attribute of a SecurityToken naming how the token is referenced (a QName such as
     * ssp:KeyIdentifier).
     */
    public static final String LN_TOKEN_REF_MODEL = "TokenRefModel";
    public static final QName QN_TOKEN_REF_MODEL = new QName(NSURI, LN_TOKEN_REF_MODEL, DEFAULT_PREFIX);

    public static final String LN_KEYIDENTIFIER = "KeyIdentifier";
    /**
     * Also serves as the TokenRefModel value for the subject key identifier; the two constants are
     * the same object.
     */
    public static final QName QN_KEYIDENTIFIER = new QName(NSURI, LN_KEYIDENTIFIER, DEFAULT_PREFIX);

    /** The TokenRefModel value for a reference by subject key identifier. */
    public static final QName QN_TOKEN_REF_MODEL_KEYIDENTIFIER = QN_KEYIDENTIFIER;
}
