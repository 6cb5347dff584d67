/*
 * Lists the keys found inside an SSL_PARAMETERS attribute, plus the fixed values some of those
 * keys take, such as certificate chain forms and keystore or truststore types. The class holds
 * only static strings, and its private constructor throws so it is never instantiated.
 */
package com.bradetec.mq.mgmtapi.config.constants;

public final class SSLConstants
{
	private SSLConstants()
	{
		throw new UnsupportedOperationException("This class cannot be instantiated");
	}
	  // constants used for SSL_PARAMETERS  
	        public static final String SSL_PRIVATE_KEY_PASSWORD_ATTR = "SSL_PRIVATE_KEY_PASSWORD";
	        public static final String SSL_CA_CERTIFICATES_DIR_ATTR   = "SSL_CA_CERTIFICATES_DIR";
	        public static final String SSL_TLS_PREFERRED_PROTOCOLS_ATTR = "SSL_TLS_PREFERRED_PROTOCOLS";
	        public static final String SSL_DEBUG_ATTR     = "SSL_DEBUG";
	        public static final String SSL_PRIVATE_KEY_ATTR     = "SSL_PRIVATE_KEY";
	        public static final String SSL_CIPHER_SUITES_ATTR = "SSL_CIPHER_SUITES";
	        public static final String SSL_CERTIFICATE_CHAIN_FORM_ATTR = "SSL_CERTIFICATE_CHAIN_FORM";
	        /**
	         * The two chain form values defined for SSL_CERTIFICATE_CHAIN_FORM_ATTR.
	         */
	        public static final String SSL_CERTIFICATE_CHAIN_FORM_PKCS12 = "PKCS12";
	        public static final String SSL_CERTIFICATE_CHAIN_FORM_PKCS7 = "PKCS7";
	        public static final String SSL_CERTIFICATE_CHAIN_ATTR = "SSL_CERTIFICATE_CHAIN";
	        public static final String SSL_CLIENT_AUTHENTICATION_ATTR = "SSL_CLIENT_AUTHENTICATION";
	        /**
	         * Keys from here down start with JSSE_ and form a second group next to the SSL_ keys
	         * above.
	         */
	        public static final String JSSE_PARAMETERS_ATTR = "JSSE_PARAMETERS";
	        public static final String JSSE_KEYSTORE_TYPE_ATTR  = "JSSE_KEYSTORE_TYPE";
	        /**
	         * The keystore default is the same string as JSSE_KEYSTORE_TYPE_JKS; PKCS12 is the one
	         * alternative keystore type named.
	         */
	        public static final String JSSE_KEYSTORE_TYPE_DEFAULT = "JKS";
	        public static final String JSSE_KEYSTORE_TYPE_JKS = "JKS";
	        public static final String JSSE_KEYSTORE_TYPE_PKCS12 = "PKCS12";
	        public static final String JSSE_TRUSTSTORE_PASSWORD_ATTR = "JSSE_TRUSTSTORE_PASSWORD";
	        public static final String JSSE_TRUSTSTORE_TYPE_ATTR  = "JSSE_TRUSTSTORE_TYPE";
	        /**
	         * Only JKS is named for truststores, so the default and the single type constant are
	         * equal.
	         */
	        public static final String JSSE_TRUSTSTORE_TYPE_DEFAULT = "JKS";
	        public static final String JSSE_TRUSTSTORE_TYPE_JKS = "JKS";
	        public static final String JSSE_TRUSTSTORE_LOCATION_ATTR = "JSSE_TRUSTSTORE_LOCATION";
	        public static final String JSSE_KEYSTORE_KEY_PASSWORD_ATTR = "JSSE_KEYSTORE_KEY_PASSWORD";
	        public static final String JSSE_KEYSTORE_LOCATION_ATTR = "JSSE_KEYSTORE_LOCATION";
	        public static final String JSSE_KEYSTORE_PASSWORD_ATTR = "JSSE_KEYSTORE_PASSWORD";
	        public static final String JSSE_TRUSTMANAGER_ATTR = "JSSE_TRUSTMANAGER";
	        public static final String JSSE_KEYSTORE_ALIAS_ATTR = "JSSE_KEYSTORE_ALIAS";
	  
}
