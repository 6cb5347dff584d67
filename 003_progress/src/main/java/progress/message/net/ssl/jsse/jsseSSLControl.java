/*
 * Holds the TLS settings for one endpoint: a TLS SSLContext created at construction, a key store
 * built from PKCS7/PKCS8 or PKCS12 input, a trust store built from a directory of CA certificates,
 * and the cipher suites to enable. The configure methods fill these fields in any order, and the
 * getters expose them. getSSLContext comes last, since it initializes the context from a
 * JSSEConfigManager's key and trust managers. A failed initialization clears the context for good,
 * so every later call returns null.
 */
package progress.message.net.ssl.jsse;

import com.bradetec.security.ssl.CipherSuiteUtil;
import com.bradetec.security.ssl.JSSEConfigManager;
import com.bradetec.security.ssl.KeyStoreHelper;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLContext;

import progress.message.net.ESocketConfigException;
import progress.message.net.ssl.ISSLControl;

public class jsseSSLControl implements ISSLControl {

    //
    // Instance varibles.
    //

    // Debug on/off.
    private boolean m_debugEnabled = false;

    /**
     * Alias given to the key entry when either key store builder runs; getKeyStoreAlias returns
     * the same value so readers can find that entry.
     */
    static public final String KEYSTORE_ALIAS = "sonic";

    // Current SSLContext.
    private SSLContext m_context = null;

    // Set of cipher suites currently configured for this engine.
    private String[] m_enabledCiphers = null;

    /**
     * These three stay null until configureKeyAndCertificate or configureTrustDecider succeeds;
     * the key store and its password are always set together.
     */
    private KeyStore m_keyStoreFromPKCS = null;
    private KeyStore m_trustStoreFromCADir = null;
    private String m_keyStoreFromPKCSPassword = null;

    public jsseSSLControl(boolean debugEnabled) throws ESocketConfigException {
        m_debugEnabled = debugEnabled;
        try {
            // Only fetches a TLS context; it stays uninitialized until getSSLContext is given a
            // config manager. A missing provider or algorithm is wrapped, with its cause, in
            // ESocketConfigException.
            m_context = SSLContext.getInstance("TLS");
            debug("JSSE provider is " + m_context.getProvider());
        } catch (Exception ex) {
            if (m_debugEnabled)
                 ex.printStackTrace();
            ESocketConfigException sce = new ESocketConfigException(ex.getMessage(), ex);
            sce.fillInStackTrace();
            throw sce;
        }
    }
    
    public Object getContext() {
        return m_context;
    }

    public KeyStore getKeyStore() {
       return m_keyStoreFromPKCS;
    }

    public String getKeyStorePassword() {
       return m_keyStoreFromPKCSPassword;
    }

    public String getKeyStoreAlias() {
        return KEYSTORE_ALIAS;
    }

    public KeyStore getTrustStore() {
       return m_trustStoreFromCADir;
    }

    /**
     * Returns false when certificates or password is null or the key store cannot be built from
     * them; an unrecognised certForm still returns true. A failure leaves the previous key store
     * and password unchanged.
     */
    public boolean configureKeyAndCertificate(String certificates, String certForm,
                               String key, String keyForm, String password) {    	
        if ( certificates == null || password == null) {
            return false;
        }
        // Matched case-insensitively, so "pkcs7" and "PKCS7" take the same branch.
        if (certForm.equalsIgnoreCase("PKCS7")) {
            try {
               m_keyStoreFromPKCS = KeyStoreHelper.keyStoreFromPKCS7AndEncryptedPKCS8(
                                                 certificates, key, password, KEYSTORE_ALIAS);
               // Assigned only after the helper returns, so a thrown exception leaves the old key
               // store and password as a matching pair.
               m_keyStoreFromPKCSPassword = password;
            } catch (Exception ex) {
               if (m_debugEnabled)
                       System.out.println("Unable to populate PKCS7 & PKCS8 into a key store:" + ex.getMessage());;
               return false;
            }
        } else if (certForm.equalsIgnoreCase("PKCS12")) {
            try {
                // This branch builds the store from the certificates bundle and password alone.
                m_keyStoreFromPKCS = KeyStoreHelper.keyStoreFromPKCS12(certificates, password, KEYSTORE_ALIAS);
                m_keyStoreFromPKCSPassword = password;
             } catch (Exception ex) {
                  if (m_debugEnabled)
                       System.out.println("Unable to populate PKCS12 into a key store:" + ex.getMessage());;
                  return false;
             }
        }
    	return true;
    }

    public String[] getEnabledCipherSuites() {
    	return m_enabledCiphers;
    }

    /**
     * Defines the set of ciphers that the client/server can use. Null can be passed to this
     * method but it is ignored. The cipher suite is represented by a Vector of Strings that
     * describe the cipher suites to enable. RSA cipher suite names are replaced by their
     * JSSE equivalents where one exists.
     *
     * @param ciphers Vector of names of cipher suites that should be used.
     */
    public boolean configureCipherSuites(Vector ciphers) {
        // A null or empty vector leaves the current array untouched, and the method returns true
        // either way.
        if (ciphers != null && ciphers.size() != 0) {
        	     m_enabledCiphers = new String[ciphers.size()];
        	    Enumeration csNames = ciphers.elements();
        	    int i = 0;
            while (csNames.hasMoreElements()) {
                final String cipher = (String)csNames.nextElement();
                // Each name is looked up; an RSA-style name with a JSSE equivalent is stored as
                // that equivalent, any other name is stored unchanged, and the vector's order is
                // kept.
                String jsseCipher = CipherSuiteUtil.getJSSECipherSuiteFromRSA(cipher);
                if (jsseCipher != null) {
                	   m_enabledCiphers[i++] = jsseCipher;
                    if ( m_debugEnabled ) System.out.println("replacing RSA cipher " + cipher + " with JSSE cipher " + jsseCipher);
                } else {
				   m_enabledCiphers[i++] = cipher;
                }
            }
        }
        return true;
    }

    public boolean configureTrustDecider(String caDirectory, String trustDecider)
                    throws ESocketConfigException {
        try {
            // The trust store is assigned only after both steps succeed, so a failure keeps the
            // previous one; any exception is rethrown as ESocketConfigException with the original
            // as cause.
            X509Certificate[] caCerts = KeyStoreHelper.loadCertificatesFromDirectory(caDirectory);
            m_trustStoreFromCADir = KeyStoreHelper.trustStoreFromCertificates(caCerts, null);
            return true;
        } catch (Exception ex) {
            ESocketConfigException se = new ESocketConfigException(ex.getMessage(), ex);
            se.fillInStackTrace();
            throw se;
        }
    }

    public String toString() {
        return new String("jsseSSLClientControl");
    }

    protected final void debug(String msg) {
        if ( m_debugEnabled ) {
             System.out.println("jsse SSL: " + msg);
        }
    }

    public void setDebug(boolean on) {
        m_debugEnabled = on;
    }
    
    public SSLContext getSSLContext(JSSEConfigManager configManager) {
        try {
            // A null manager, or a context already cleared, skips init and returns the current
            // value unchanged. The null SecureRandom lets the context use its default source of
            // randomness.
            if( configManager != null && m_context != null){
               m_context.init(configManager.getKeyManagers(), configManager.getTrustManagers(), null);
            }            
        } catch (KeyManagementException e) {
            // Clearing the context on any failure means the guard above skips init on later calls,
            // which then return null.
            m_context = null;
            if ( m_debugEnabled ) e.printStackTrace();
        } catch (SecurityException e) {
            m_context = null;
            if ( m_debugEnabled ) e.printStackTrace();
        } catch (Exception e) {
            m_context = null;
            if ( m_debugEnabled ) e.printStackTrace();
        }
        return m_context;
    }
    
}
