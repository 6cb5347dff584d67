/*
 * Defines the message table for this package as rows pairing a string key with a
 * TranslatableString, returned through getContents. prAccessor finds text by key through
 * PRAccessorUtil. The factory uses STR002 through STR005. The remaining keys serve socket, LDAP
 * and CRL code that uses the same accessor.
 */
package progress.message.net.ssl;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources 
{
    double    versionNumber = 1.0;
    
    Locale    theLocale;

     @Override
    public Object[][] getContents() 
    {
        return contents;
    }

    /**
     * Each row holds two elements, with the key first. STR003 and STR004 contain a {0} placeholder
     * that the factory fills with MessageFormat; for example, STR004 with provider a.b.C gives
     * "Unable to load SSL provider class a.b.C". Texts ending in a space or in ": ", such as
     * STR002, STR008, STR009, STR010 and most LDAP and CRL entries, suit having a value appended
     * by concatenation, as the factory does with STR002.
     */
    private static final Object[][] contents = {
		{	"STR001",
			new TranslatableString("Unable to register trusted CA certificate(s) " +
					"or trust decider to verify the broker certificate", 
					"ProgressSslSocket", 124, "", true) //$NON-NLS-1$ 
		},
		{	"STR002",
			new TranslatableString("Unable to locate SSL Provider class ", 
					"ProgressSslSocketFactory", 60, "", true) //$NON-NLS-1$ 
		},
		{	"STR003",
			new TranslatableString("Caught exception: {0}", 
					"ProgressSslSocketFactory", 41, "", true) //$NON-NLS-1$ 
		},											
		{	"STR004",
			new TranslatableString("Unable to load SSL provider class {0}", 
					"ProgressSslSocketFactory", 62, "", true) //$NON-NLS-1$ 
		},
		{	"STR005",
			new TranslatableString("SSL Provider class {0} has been loaded " +
					"successfully", 
					"ProgressSslSocketFactory", 74, "", true) //$NON-NLS-1$ 
		},
		{	"STR006",
			new TranslatableString("Unable to install trusted CAs for client " +
					"authentication", 
					"ProgressSslServerSocket", 124, "", true) //$NON-NLS-1$ 
		},
		{	"STR007",
			new TranslatableString("Unable to install certificate or private key", 
					"ProgressSslServerSocket", 60, "", true) //$NON-NLS-1$ 
		},
		{	"STR008",
			new TranslatableString("Unable to install cipher suites: ", 
					"ProgressSslServerSocket", 60, "", true) //$NON-NLS-1$ 
		},
		{	"STR009",
			new TranslatableString("Invalid proxy port: ", 
					"ProgressSslSocket", 24, "", true) //$NON-NLS-1$ 
		},
		{	"STR010",
			new TranslatableString("Unable to accept new connection to the SSL " +
					"Server Socket: ", 
					"ProgressSslSocket", 59, "", true) //$NON-NLS-1$ 
		},											
		{	"LDAP_CONFIG_ERROR_NO_USER_PASSWORD",
			new TranslatableString("Neither user nor password can be null if LDAP " +
					"authentication type is SIMPLE: ", 
					"LDAPCRLStore", 80, "", true) //$NON-NLS-1$ 
		},
		{	"LDAP_SERVER_INFO_CONNECTING",
			new TranslatableString("Connecting to LDAP server ", 
					"LDAPCRLStore", 48, "", true) //$NON-NLS-1$ 
		},
		{	"LDAP_SERVER_INFO_CONNECT_ERROR",
			new TranslatableString("Failed to connect to LDAP server ", 
					"LDAPCRLStore", 48, "", true) //$NON-NLS-1$ 
		},
		{	"LDAP_SERVERS_UNREACHABLE_ERROR",
			new TranslatableString("LDAP server(s) unreachable ", 
					"LDAPCRLStore", 48, "", true) //$NON-NLS-1$ 
		},
		{	"CRLS_NOT_AVAILABLE_ERROR",
			new TranslatableString("Unable to retrieve CRL(s) from LDAP server(s) ", 
					"CRLStore", 48, "", true) //$NON-NLS-1$ 
		},
		{	"CRL_CHECKING_ENABLED",
			new TranslatableString("CRL checking enabled", 
					"LDAPCRLStore", 32, "", true) //$NON-NLS-1$ 
		},
		{	"CERTIFICATE_REVOKED",
			new TranslatableString("Connection rejected: revoked certificate ", 
					"CRLCertStatus", 32, "", true) //$NON-NLS-1$ 
		},
		{	"CACHED_CRL_EXPIRED",
			new TranslatableString("Connection rejected: cached CRL expired ", 
					"CRLCertStatus", 32, "", true) //$NON-NLS-1$ 
		},
		{	"CRL_UPDATING",
			new TranslatableString("Loading CRL from ", 
					"MemoryDB", 48, "", true) //$NON-NLS-1$ 
		},
		{	"CRL_UPDATE_ERROR",
			new TranslatableString("Failed to retrieve CRL from ", 
					"MemoryDB", 48, "", true) //$NON-NLS-1$ 
		},
		{	"CRL_EXPIRED_ERROR",
			new TranslatableString("Expiring cached CRL issued by ", 
					"MemoryDB", 48, "", true) //$NON-NLS-1$ 
		}
	};
}
