/*
 * A singleton WSS4J security engine that installs the SonicWS security provider and fetches its
 * X509 token and trust managers and its password and domain trust managers. It processes the
 * wsse:Security header itself, handing each child element to the processor that the shared static
 * WSSConfig registers for that element's name. getInstance must run first, since it builds both
 * the engine and that WSSConfig, whose BSP-compliance setting follows a broker Config flag.
 * Issuer/serial certificate references are resolved through the X509 token manager.
 */
package com.bradetec.ws.security.wss4j;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.DomainTrustManager;
import com.bradetec.ws.security.PasswordTrustManager;
import com.bradetec.ws.security.TokenManager;
import com.bradetec.ws.security.TokenReferenceException;
import com.bradetec.ws.security.TrustManager;
import com.bradetec.ws.security.X509TokenManager;
import com.bradetec.ws.security.X509TrustManager;
import com.bradetec.ws.security.provider.DefaultTrustManager;
import com.bradetec.ws.security.provider.SonicWSProvider;

import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;
import javax.xml.namespace.QName;

import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.processor.Processor;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.content.x509.XMLX509IssuerSerial;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import progress.message.broker.Config;

public class SonicWSSecurityEngine extends WSSecurityEngine {

	private SonicWSSecurityEngine() {
		super();
		// The casts below run in order inside one try: if any lookup or cast throws, the exception
		// is only printed, and that field and every later one stay null.
		try{
			String Id = "SonicWS";
			// install the provider if it hasn't been installed
	        if(Security.getProvider(Id) == null) {
	            // Registering the provider first lets the TokenManager and TrustManager lookups
	            // below find implementations under the "SonicWS" name.
	            Security.addProvider(new SonicWSProvider());
	        }
	        
	        m_X509TokenManager = (X509TokenManager)TokenManager.getInstance("X509", Id);
	        m_X509TrustManager = (X509TrustManager)TrustManager.getInstance("X509", Id);
	        m_passwordManager = (PasswordTrustManager)TrustManager.getInstance("Password", Id);
	        // A DefaultTrustManager serves both roles, so the same object is reused as the domain
	        // trust manager; otherwise a "Password" manager is looked up again and cast to
	        // DomainTrustManager.
	        if (m_passwordManager instanceof DefaultTrustManager) {
	        	m_domainTrustManager = (DomainTrustManager)m_passwordManager;
	        } else {
	        	m_domainTrustManager = (DomainTrustManager)TrustManager.getInstance("Password", "SonicWS");
	        }
	    } catch(Exception ex) {
	        ex.printStackTrace();
	    }
	}
	
	public static WSSecurityEngine getInstance() {
		// Double-checked test: the lock is taken only while no engine exists yet, so later calls
		// return the cached instance without synchronizing.
		if(s_engine == null) {
			synchronized (_sync) {
				if(s_engine == null) {
					s_engine = new SonicWSSecurityEngine();
				}
				
				// Create the WSSConfig here so that the current value of
				// Config.WS_SECURITY_DSIG_PREFIXLIST_REQUIRED is applied.
				wssConfig = new SonicWSSConfig();
				
				// The broker flag is read once, when the engine is first built; setting it on the
				// static config makes every later processSecurityHeader call use it.
				wssConfig.setWsiBSPCompliant(Config.WS_SECURITY_DSIG_PREFIXLIST_REQUIRED);
				SonicWSSecurityEngine.setWssConfig(wssConfig);
			}
		}
		return s_engine;
	}

	private static SonicWSSecurityEngine s_engine = null;
	private static Object _sync = new Object();
	private DomainTrustManager m_domainTrustManager = null;
	private PasswordTrustManager m_passwordManager = null;
	private X509TrustManager m_X509TrustManager = null;
	private X509TokenManager m_X509TokenManager = null;
	private static WSSConfig wssConfig = null;

	X509TrustManager getX509TrustManager () {
		return m_X509TrustManager;
	}
	
	DomainTrustManager getDomainTrustManager () {
		return m_domainTrustManager;
	}
	
	PasswordTrustManager getPasswordTrustManager () {
		return m_passwordManager;
	}
	
	/**
     * Processes the child elements of the security header with the
     * processors of the configured WSSConfig.
     * @param securityHeader the wsse:Security element
     * @param pwcb Callback interface to get the password of the CallbackHandler.
     * @param sigCrypto user supplied Crypto implementation for BinarySecurityTokens
     * @param decCrypto user supplied Crypto implementation for decryption key
     * @return a Vector of WSSecurityEngineResults
     * @throws WSSecurityException
     */     
    protected Vector processSecurityHeader (Element securityHeader,
                                            CallbackHandler pwcb, 
                                            Crypto sigCrypto,
                                            Crypto decCrypto)
    throws WSSecurityException {
        // The per-message document info is keyed by the hash of the header's owner document and
        // holds sigCrypto for the processors.
        WSDocInfo wsDocInfo = new WSDocInfo(securityHeader.getOwnerDocument().hashCode());
        wsDocInfo.setCrypto(sigCrypto);
            
        // Get all of the child elements of the Security Header
        NodeList list = securityHeader.getChildNodes();
        int  len = list.getLength();
        Vector returnResults = new Vector();

        // Here we are going to process all L1 child elements of the Security
        // element. Elements without a registered processor are only logged.
        for (int i = 0; i < len ; i++) {
            Node elem = list.item(i);
            if (elem.getNodeType() == Node.ELEMENT_NODE) {
                QName el = new QName(elem.getNamespaceURI(),
                					 elem.getLocalName());

                // Processors are chosen by the element's namespace and local name, for example a
                // wsse:BinarySecurityToken child goes to whichever processor the config maps to
                // that QName.
                Processor p = wssConfig.getProcessor(el);
                if (p != null) {
                    // Each processor appends its results to the shared returnResults vector, so
                    // the returned list follows the document order of the handled elements.
                    p.handleToken((Element) elem,
                    				sigCrypto, 
                    				decCrypto, 
                    				pwcb, 
                    				wsDocInfo,
                                    returnResults, 
                                    wssConfig);          
                    // The processor is stored in the document info only after handleToken has
                    // returned without throwing.
                    wsDocInfo.setProcessor(p);
                } else {
                	DebugObjects.getHandlerDebug().debug(
                			getClass().getName() + ": Unknown Element: " +
                        elem.getLocalName() + " " +
                        elem.getNamespaceURI());
                }
            }
        }
        return returnResults;
    }
    
    public X509Certificate[] getCertificatesByIssuerSerial(Element elem) throws WSSecurityException {
        X509Certificate[] certs = null;
        // A missing reference yields null rather than an exception.
        if (elem == null) {
            return null;
        }
        XMLX509IssuerSerial issuerSerial = null;
        try {
            // Parse failures of the issuer/serial element become SECURITY_TOKEN_UNAVAILABLE with
            // the "noToken" key.
            issuerSerial = new XMLX509IssuerSerial(elem, "");
        } catch (XMLSecurityException e) {
            throw new WSSecurityException(
                    	WSSecurityException.SECURITY_TOKEN_UNAVAILABLE, "noToken", new Object[]{"Issuer/Serial data element missing"});
        }
        
        try {
            // Lookup goes through the provider's X509 token manager, not the sigCrypto passed to
            // header processing; a failed lookup is reported with the same "noToken" error as a
            // bad element.
            X509Certificate cert = m_X509TokenManager.findCertificateByIssuerAndSerialNumber(issuerSerial.getIssuerName(), issuerSerial.getSerialNumber());
            certs = new X509Certificate[1];
            certs[0] = cert;
            return certs;
        } catch (TokenReferenceException ex) {
            throw new WSSecurityException(
                    	WSSecurityException.SECURITY_TOKEN_UNAVAILABLE, "noToken", new Object[]{"Issuer/Serial data element missing"});
        }
        
    }
    
}
