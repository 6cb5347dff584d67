/*
 * Holds the settings for one LDAP server from which LDAPCRLStore fetches CRLs: the URL, whether
 * SSL is used, the authentication type with principal and credentials, and keystore and truststore
 * settings for ldaps URLs. The constructor normalizes the URL and decides SSL once, and the
 * setters fill in the rest. LDAPCRLStore reads the URL, protocol and auth fields to build its JNDI
 * environment. It calls populateSSLProperties before connecting whenever getProtocol() is
 * non-null. The size, time, search and attribute-list settings carry defaults and are reached only
 * through their getters and setters.
 */
package progress.message.net.ssl;

/**
 * Configuration of an LDAP CRL store.
 */
public class LDAPCRLStoreParameters
    implements ICRLStoreParameters
{
    /**
     * LDAPCRLStore maps these to the JNDI values "none", "simple" and "EXTERNAL", and any other
     * value adds no authentication entry. LDAPCRLStore.init rejects LDAP_AUTH_SIMPLE when
     * principal or credentials are null.
     */
    public static final int LDAP_AUTH_NONE = 1;
    public static final int LDAP_AUTH_SIMPLE = 2;
    public static final int LDAP_AUTH_EXTERNAL_SSL = 3;
  
    public static final int LDAP_DEFAULT_AUTH_TYPE = LDAP_AUTH_NONE;
    
    public static final int LDAP_DEFAULT_SIZE_LIMIT = 200;
    
    public static final int LDAP_DEFAULT_TIME_LIMIT = 0;
    
    public static final String LDAP_DEFAULT_BASE_DN_ATTRS = "o,ou";
    
    public static final String LDAP_DEFAULT_SEARCH_FILTER_ATTRS = "cn";

    public static final String LDAP_DEFAULT_CERTIFICATE_ATTRS = 
        "usercertificate;binary,caCertificate;binary";
    
    public static final String LDAP_DEFAULT_CERTIFICATE_REVOCATION_ATTRS = 
        "authorityRevocationList;binary,certificateRevocationList;binary";

    public static final int LDAP_DEFAULT_SEARCH_PRIORITY = 2;
    
    public static final boolean LDAP_DEFAULT_DISCONNECT_BEFORE_CONNECT = true;

    /**
     * LDAPCRLStore copies this flag into its own constant when that class initializes, so setDebug
     * changes its logging only if called before then.
     */
    static boolean DEBUG = false;

    public static void setDebug(boolean on) {
	DEBUG = on;
    }

    private int sizeLimit          = LDAP_DEFAULT_SIZE_LIMIT;
    private int timeLimit          = LDAP_DEFAULT_TIME_LIMIT;
    private String baseDNAttrs     = LDAP_DEFAULT_BASE_DN_ATTRS;
    private String searchRoot      = null;
    private String searchFilterAttrs = LDAP_DEFAULT_SEARCH_FILTER_ATTRS;
    private String certificateAttrs = LDAP_DEFAULT_CERTIFICATE_ATTRS;
    private String certificateRevocationAttrs = LDAP_DEFAULT_CERTIFICATE_REVOCATION_ATTRS;
    private int searchPriority     = LDAP_DEFAULT_SEARCH_PRIORITY;
    private boolean disconnectBeforeConnect     = LDAP_DEFAULT_DISCONNECT_BEFORE_CONNECT;
    
    // configuration data
    private String  m_url  = null; 
    private String  m_protocol  = null; // set to null if no ssl
    /**
     * Set together with m_protocol in the constructor and never changed afterwards, so it is true
     * exactly when getProtocol() is non-null.
     */
    private boolean m_isLdaps = false;
    private String  m_principal = null;     // set to null for no aughentication
    private String  m_credentials = null;   // set to null for no aughentication
    private int     m_authType = LDAP_DEFAULT_AUTH_TYPE;

    // SSL Configuration, applied for ldaps URLs
    private String m_trustStore = null; 
    private String m_trustStorePassword = null; 
    private String m_keyStoreType = null; 
    private String m_keyStore = null; 
    private String m_keyStorePassword = null; 
    
    public String toString(){
        // Credentials print as "****" when set and as null otherwise, while the principal is
        // printed as is; LDAPCRLStore logs this in debug mode.
        return "url = "+m_url + ", auth type = "+m_authType + ", bind princiapl/password  = "+m_principal +"/" +(m_credentials == null ? null : "****");
    }
    
    public LDAPCRLStoreParameters(String url) {
        if (url.startsWith("ldaps")) {
            m_url = "ldap" + url.substring(5); 
            m_protocol = "ssl";
            m_isLdaps = true;
        } else if (url.startsWith("ldap")) {
            m_url = url; 
        }
    }

    
    /**
     * Any int is accepted; the constants above describe how values other than 1 to 3 behave.
     */
    public void setAuthType(int auth) {
        m_authType = auth;       
    }
    
    public void setSimpleAuth() {
        m_authType = LDAP_AUTH_SIMPLE;       
    }

    public void setExternalAuth() {
        m_authType = LDAP_AUTH_EXTERNAL_SSL;       
    }
    
    public void setPrincipal(String principal) {
        m_principal = principal;       
    }
    
    public void setCredentials(String credentials) {
        m_credentials = credentials;       
    }
    
    public void setTrustStore(String trustStore) {
        m_trustStore = trustStore;       
    }

    public void setTrustStorePassword(String trustStorePassword) {
        m_trustStorePassword = trustStorePassword;       
    }
    
    public void setKeyStoreType(String keyStoreType) {
        m_keyStoreType = keyStoreType;       
    }
    
    public void setKeyStore(String keyStore) {
        m_keyStore = keyStore;       
    }
    
    public void setKeyStorePassword(String keyStorePassword) {
        m_keyStorePassword = keyStorePassword;       
    }
    
    /**
     * Copies each non-null SSL setting into a JVM system property, where the default JSSE setup
     * reads it; for a plain ldap URL it does nothing. System properties are process-wide, so a
     * null field leaves any value set earlier in place.
     */
    public void populateSSLProperties() {
        if (!m_isLdaps){
            return;
        }
        if (m_trustStore != null) {
            System.setProperty("javax.net.ssl.trustStore", m_trustStore);
        }
        if (m_trustStorePassword != null) {
            System.setProperty("javax.net.ssl.trustStorePassword", m_trustStorePassword);
        }
        if (m_keyStoreType != null) {
            System.setProperty("javax.net.ssl.keyStoreType", m_keyStoreType);
        }
        if (m_keyStore != null) {
            System.setProperty("javax.net.ssl.keyStore", m_keyStore);
        }
        if (m_keyStorePassword != null) {
            System.setProperty("javax.net.ssl.keyStorePassword", m_keyStorePassword);
        }
    }
    
    public String getURL() {
        return m_url;
    }

    public String getProtocol() {
        return m_protocol;
    }
    
    public String getPrincipal() {
        return m_principal;
    }

    public String getCredentials() {
        return m_credentials;
    }
    
    public int getAuthType() {
        return m_authType;
    }
    
    public int getSizeLimit() { return sizeLimit; }
    public void setSizeLimit(int sizeLimit) { this.sizeLimit = sizeLimit; }
    
    public int getTimeLimit() { return timeLimit; }
    public void setTimeLimit(int timeLimit) { this.timeLimit = timeLimit; }
    
    public String getBaseDNAttrs() { return baseDNAttrs; }
    public void setBaseDNAttrs(String baseDNAttrs) { this.baseDNAttrs = baseDNAttrs; }
    
    public String getSearchRoot() { return searchRoot; }
    public void setSearchRoot(String searchRoot) { this.searchRoot = searchRoot; }
  
    public String getSearchFilterAttrs() { return searchFilterAttrs; }
    public void setSearchFilterAttrs(String searchFilterAttrs) { this.searchFilterAttrs = searchFilterAttrs; }

    public String getCertificateAttrs() { return certificateAttrs; }
    public void setCertificateAttrs(String certificateAttrs) { this.certificateAttrs = certificateAttrs; }

    public String getCertificateRevocationAttrs() { return certificateRevocationAttrs; }
    public void setCertificateRevocationAttrs(String certificateRevocationAttrs) { this.certificateRevocationAttrs = certificateRevocationAttrs; }

    public int getSearchPriority() { return searchPriority; }
    public void setSearchPriority(int searchPriority) { this.searchPriority = searchPriority; }

    public boolean getDisconnectBeforeConnect() { return disconnectBeforeConnect; }
    public void setDisconnectBeforeConnect(boolean disconnectBeforeConnect) { this.disconnectBeforeConnect = disconnectBeforeConnect; }
    
}
