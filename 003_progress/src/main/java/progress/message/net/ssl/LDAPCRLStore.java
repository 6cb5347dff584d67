package progress.message.net.ssl;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import progress.message.zclient.SessionConfig;

/**
 * Retrieve CRLs from LDAP server.
 * A primary LDAP server is used; if it can not be reached, the optional
 * backup LDAP server is tried.
 * CRLs are looked up by the DN of the distribution point, reading the
 * certificateRevocationList attribute (with or without the binary option).
 */

public class LDAPCRLStore extends CRLStore {
	
  /**
   * Copied once when this class is initialised, so a later LDAPCRLStoreParameters.setDebug() call
   * does not change it here.
   */
  private static final boolean DEBUG = LDAPCRLStoreParameters.DEBUG;
     
  public static final String JNDI_LDAP_AUTH_NONE = "none";
  public static final String JNDI_LDAP_AUTH_SIMPLE = "simple";
  public static final String JNDI_LDAP_AUTH_EXTERNAL = "EXTERNAL"; //ssl 
  
  // primary configuration data
  private LDAPCRLStoreParameters m_primaryConfig=null;
  
  // backup configuration data
  private LDAPCRLStoreParameters m_backupConfig=null;
    
  /**
   * Must be called before init(). init() and connect() read the primary configuration without a
   * null check.
   */
  public void setPrimaryCRLStoreParameters(LDAPCRLStoreParameters storeConfig){
	  if ( DEBUG) System.out.println("Primary LDAP config: " + storeConfig );
	  
	  m_primaryConfig = storeConfig;
  }

  /**
   * Optional. When it is left null, a primary connection failure is reported directly and no
   * fallback is tried.
   */
  public void setBackupCRLStoreParameters(LDAPCRLStoreParameters storeConfig){
	  if ( DEBUG) System.out.println("Backup LDAP config: " + storeConfig );
	  m_backupConfig = storeConfig;
  }

   
  /**
   * CRL cache.
   */
  CRLCache m_cache = null;

  boolean m_init = false;
  
  /**
   * Perform tasks required to beable to use CRL DP for LDAP retrieving
   * Currently implemented with JNDI
   */
  public void init() throws InvalidCRLStoreParametersException {
	
	// validate configuration
	//  if simple authentication we need to specify user/password
	if (m_primaryConfig.getAuthType() == LDAPCRLStoreParameters.LDAP_AUTH_SIMPLE && ( 
		m_primaryConfig.getPrincipal() == null || 
		m_primaryConfig.getCredentials() == null) 
	   ) {
		 // The URL is appended so the message shows which server's configuration is incomplete.
		 throw new InvalidCRLStoreParametersException (prAccessor.getString("LDAP_CONFIG_ERROR_NO_USER_PASSWORD") + m_primaryConfig.getURL() );
  	}

    // The backup is validated only when it is configured, with the same rule as the primary.
    if(m_backupConfig != null && m_backupConfig.getAuthType() == LDAPCRLStoreParameters.LDAP_AUTH_SIMPLE && (    
        m_backupConfig.getPrincipal() == null ||     
        m_backupConfig.getCredentials() == null )) {
         throw new InvalidCRLStoreParametersException (prAccessor.getString("LDAP_CONFIG_ERROR_NO_USER_PASSWORD") + m_backupConfig.getURL() );
     }
   	
	// Connects once to check that the primary or the backup can be reached. The returned context
	// is not kept, and each CRL lookup connects again.
	try {
		SessionConfig.logMessage(prAccessor.getString("LDAP_SERVER_INFO_CONNECTING")+m_primaryConfig.getURL(), SessionConfig.getLevelInfo());
		connect();
	} catch ( NamingException ex ) {
		// The NamingException's own detail is not carried into this exception.
		throw new InvalidCRLStoreParametersException(prAccessor.getString("LDAP_SERVERS_UNREACHABLE_ERROR"));
	}
	// if any information cached destroy it
	if ( m_cache != null)
		m_cache.reset();
	}

 /*
 * Clean up all resources.
 */
  synchronized public void cleanup() {
	if ( m_cache == null)
		 return;
	m_cache.reset();
  }

  /**
   * Replaces any previously bound cache. In debug mode the new cache is switched to debug as well.
   */
  synchronized public void bind(CRLCache cache) {
	m_cache = cache;
	if ( DEBUG) m_cache.setDebug(true);
  }

  /**
   * Retrieving a CRL by issuer is not supported by the LDAP store.
   */
  public byte[] getCRLByIssuer(String issuerName) {
  	// Always throws. This store can only look up CRLs by distribution point DN.
  	throw new RuntimeException("Not implemented.");
  }

  /**
   * Returns null when the connection or lookup fails with a NamingException, or when the entry
   * lacks both CRL attributes.
   */
  public byte[] getCRLByDP(String distributionPoint) {	  
	  if ( DEBUG) System.out.println("Retrieving CRL from "+distributionPoint);
	  byte[] crl=null;
	  DirContext ctx = null;
	  Attributes attrs;
	  try {
		// Opens a new context on every call, going to the backup if the primary fails.
		ctx = connect();
		attrs = ctx.getAttributes(distributionPoint);
		int size = attrs.size();
		if ( DEBUG) {
			System.out.println( "Total number of attributes from DirContext.getAttributes("+distributionPoint+") = " +size);
			int i =0;
			NamingEnumeration iter = attrs.getIDs();
			
			while(iter.hasMore()){
				System.out.println("attributes["+ i++ +"]: "+iter.next());
			}
		}
		Attribute crlAttr = null;	
		
		// The ";binary" option is tried first, then the plain attribute name.
		if(size > 0){
		    String attrName = "certificateRevocationList;binary";
		    crlAttr = attrs.get(attrName);		
		    if(crlAttr == null)
		    {				
		        if(DEBUG)
		            System.out.println("CRL attribute \"" + attrName + "\" not found, try again w/o the binary option...");
		        attrName = "certificateRevocationList";
		        crlAttr = attrs.get(attrName);		
		    }		
	
		    if(crlAttr == null)
		    {
		        if(DEBUG)
		            System.out.println("Failed to obtain the CRL attribute from " + distributionPoint);
		        return null;
		    }				
		}
		
		// Only reached when the entry has no attributes at all. The entry then lacks both CRL
		// attributes, so null is returned.
		if(crlAttr == null)
		    return null;
		
		// Reads only the first value and expects it as a byte array. Any other value type throws
		// ClassCastException.
		crl = (byte[]) crlAttr.get();

		 if ( DEBUG && crl == null ) {
			System.out.println("Empty (null) CRL from "+distributionPoint);
		}

		return crl;
	  } catch ( NamingException ex) {
	 	if ( DEBUG) System.out.println("Failed to retrieve CRL using DN " + distributionPoint + " : " + ex.getMessage());
	 	return null;
	  } finally {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException ex) {
				if ( DEBUG) System.out.println("Failed to close LDAP context: " + ex.getMessage());
			}
		}
	  }
  }
  
  /* Tries to connect to the primary LDAP connection first; if that failed try the backup LDAP if exists */
  private DirContext connect() throws NamingException {
      // The primary is always tried first. If the backup also fails, the backup's exception is
      // rethrown and the primary's is only logged.
      DirContext ctx = null;
      try {
          ctx = connect(m_primaryConfig);
          return ctx;
      } catch (NamingException ex) {
          SessionConfig.logMessage(prAccessor.getString("LDAP_SERVER_INFO_CONNECT_ERROR")+m_primaryConfig.getURL(), 
              SessionConfig.getLevelWarning());

          if (m_backupConfig != null) {
              try {
                  SessionConfig.logMessage(prAccessor.getString("LDAP_SERVER_INFO_CONNECTING")+m_backupConfig.getURL(), 
                      SessionConfig.getLevelInfo());
                  ctx = connect(m_backupConfig);
                 return ctx;
              } catch (NamingException ex2) {
                  SessionConfig.logMessage(prAccessor.getString("LDAP_SERVER_INFO_CONNECT_ERROR")+m_backupConfig.getURL(), 
                      SessionConfig.getLevelSevere());
                  throw ex2;
              }
          } else {
              throw ex;
          }
      }
  }
  
  private DirContext connect(LDAPCRLStoreParameters configuration) 
  	throws NamingException {
	
  	Hashtable env =new Hashtable();
  	// Uses the JDK's built-in LDAP provider.
  	env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
  	env.put("java.naming.provider.url", configuration.getURL());		// URL

  	// SSL settings
  	if (configuration.getProtocol() != null) {
  		env.put(Context.SECURITY_PROTOCOL, configuration.getProtocol());
        // Sets JVM-wide javax.net.ssl system properties. This must happen before InitialDirContext
        // opens the connection, and it affects every SSL user in the process.
        configuration.populateSSLProperties();
  	}
  	
  	// set authentication type
	if (configuration.getAuthType() == LDAPCRLStoreParameters.LDAP_AUTH_NONE) {
	  	env.put("java.naming.security.authentication", LDAPCRLStore.JNDI_LDAP_AUTH_NONE);		// aughentication type
	} else if (configuration.getAuthType() == LDAPCRLStoreParameters.LDAP_AUTH_SIMPLE ) {
	  	env.put("java.naming.security.authentication", LDAPCRLStore.JNDI_LDAP_AUTH_SIMPLE);		// aughentication type
	  	env.put("java.naming.security.principal", configuration.getPrincipal());
	  	env.put("java.naming.security.credentials", configuration.getCredentials());
	} else if (configuration.getAuthType() == LDAPCRLStoreParameters.LDAP_AUTH_EXTERNAL_SSL ) {
	  	// With EXTERNAL no principal or credentials are sent. The client certificate comes from
	  	// the key store properties.
	  	env.put("java.naming.security.authentication", LDAPCRLStore.JNDI_LDAP_AUTH_EXTERNAL);		// aughentication type
	}
  	
	// For an auth type other than 1 to 3, no authentication entry is set, and JNDI applies its own
	// default.
	return new InitialDirContext(env);

  }
}
