package com.bradetec.ws.security.processingresult;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.action.Encryption;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.axis.MessageContext;
import org.apache.ws.security.util.WSSecurityUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Captures the Encryption information
 */
public class EncryptionResult extends EncryptionSignatureResult {
    
    /**
     * Holds the certificate whose public key encrypted the message key; it is null when the
     * one-argument constructor is used and no setter has been called.
     */
    private X509Certificate     m_encryptedKeyCert = null;
    private URI                 m_algEncryptionURI = null;
    private URI                 m_algAsymmetricKeyTransportURI = null;    
    /**
     * Holds the QNames of the parent elements of each EncryptedData that was found. validate()
     * compares these against the required parts by QName equality, so the order of entries does
     * not matter.
     */
    private Vector              m_encryptedElements = new Vector();
    
    
    /**
     * Sets the certificate whose public key was used to encrypt the message.
     * 
     * @param   cert    
     *          The certificate whose public key was used to encrypt the message.
     * 
     */
    public void setEncryptedKeyCert(X509Certificate cert) {
        m_encryptedKeyCert = cert;
    }

    /**
     * Sets the URI identifying the asymmetric key transport algorithm used
     * to encrypt the message key.
     * 
     * @param   alg     
     *          The URI identifying the Asymmetric Key Transport algorithm.
     * 
     */
    public void setAsymmetricKeyTransportURI(String alg) {
        // URI.create throws IllegalArgumentException for a malformed string and
        // NullPointerException for null, so the caller must pass a valid URI.
        m_algAsymmetricKeyTransportURI = URI.create(alg);
    }

    
    /**
     * Sets the URI for algorithm used to encrypt the message.
     * 
     * @param   alg   
     *          The URI of the encryption algorithm
     */
    public void setEncryptionURI(String alg) {
        m_algEncryptionURI = URI.create(alg);
    }
   
    /**
     * Adds a message part that was encrypted
     * 
     * @param   part    
     *          The message part that was encrypted
     */    
    public void addPart(QName part) {
        m_encryptedElements.add(part);
    }

    /**
     * Construct a Encryption result without parsing the certificate from XENC msg.
     * 
     * @param xencEncryptedKey the Element for xenc:EncryptedKey element
     * 
     */
    public EncryptionResult(Element xencEncryptedKey) {
        // Leaves the algorithms and the part list empty. Callers fill them in through the setters,
        // and validate() then fails any policy that names an algorithm.
        m_element = xencEncryptedKey;
    }
    
    /**
     * Construct a EncryptionResult from an DOM Element of xenc:EncryptedKey
     * 
     * @param xencEncryptedKey the Element for xenc:EncryptedKey element
     * @param certificate the X509 certificate used for encrypting the key
     * 
     */
    public EncryptionResult(Element xencEncryptedKey, X509Certificate certificate) {
    	m_element = xencEncryptedKey;
        m_encryptedKeyCert = certificate;
        
        // Referenced elements are looked up from the document root, so an EncryptedData anywhere
        // in the same message can be matched.
        Document doc = xencEncryptedKey.getOwnerDocument();
        
        // parse the EncryptionMethod and get the key algorithm
        Element encKeyMethod = (Element)WSSecurityUtil.getDirectChild(xencEncryptedKey, 
            "EncryptionMethod", "http://www.w3.org/2001/04/xmlenc#");
        // A DOM getAttribute call returns an empty string rather than null when the attribute is
        // missing. In that case URI.create("") produces an empty URI, which then fails the
        // comparison with the policy.
        if (encKeyMethod != null && encKeyMethod.getAttribute("Algorithm")!= null) {
        	m_algAsymmetricKeyTransportURI = URI.create(encKeyMethod.getAttribute("Algorithm"));
        }
        
        // parse the ReferenceList and get the data reference and encryption alg
        String dataRefURI = null;        
        Element refList = (Element)WSSecurityUtil.getDirectChild(xencEncryptedKey, 
            "ReferenceList", "http://www.w3.org/2001/04/xmlenc#");
        
        Node tmpE = null;
        if (refList != null) {
			// Each xenc:DataReference adds one encrypted part. A ReferenceList that holds no
			// DataReference leaves the part list empty, and any required part is then checked
			// against the document.
			for (tmpE = refList.getFirstChild(); tmpE != null; tmpE = tmpE.getNextSibling()) {
				if (tmpE.getNodeType() == Node.ELEMENT_NODE 
				    && tmpE.getNamespaceURI().equals("http://www.w3.org/2001/04/xmlenc#")
				    && tmpE.getLocalName().equals("DataReference")) {
						
	                // get the data reference 
	                dataRefURI = ((Element)tmpE).getAttribute("URI");
	                Element encBodyData = null;
	                
	                if (dataRefURI != null) {
	                    DebugObjects.getPolicyDebug().debug(
	                        "EncryptionResult.init: data ref found = " + dataRefURI);
	                    
	                    // get the encrypted data 
	                    String id = dataRefURI.trim();
	                    // Strips a leading '#' from a same-document reference, so "#id-5" is
	                    // looked up as "id-5". An empty or whitespace-only URI is left as an empty
	                    // id.
	                    if (id.length() != 0 && id.charAt(0) == '#') {
	                        id = id.substring(1);
	                    }
	                    
		    	        encBodyData = WSSecurityUtil.findElementById(
		    	            doc.getDocumentElement(), id,
		    	            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
	                    
		    	        if (encBodyData == null) {
		    	            // If there is no wsu:Id match, the lookup is retried using the
		    	            // untrimmed reference, including any '#', through the generic id
		    	            // lookup.
		    	            encBodyData = WSSecurityUtil.getElementByGenId(doc, dataRefURI);
		    	        }
	                }
	                if (m_encryptedElements == null) {
	                	m_encryptedElements = new Vector();	                    
	                }
	                
	                // A DataReference that points to nothing aborts construction with an exception
	                // rather than recording a partial result.
	                if (encBodyData==null) {
	                    throw new NullPointerException("Element encBodyData is null in " + getClass().getName());  	
	                }
	                
	                // The part that is recorded is the element enclosing EncryptedData, such as
	                // soap:Body for body content encryption, and not EncryptedData itself. If the
	                // parent is not an Element, for example the Document node, the cast throws.
	                Element encData = encBodyData;
	                encBodyData = (Element)encBodyData.getParentNode();
	                QName encPartQname = new QName(encBodyData.getNamespaceURI(), 
	                    encBodyData.getLocalName());
	                
	                DebugObjects.getPolicyDebug().debug(
	                    "EncryptionResult.init: encrypted part = " + encPartQname);
	                m_encryptedElements.add(encPartQname);
	                
	                // Only the first EncryptedData that carries an EncryptionMethod decides the
	                // symmetric algorithm, and any later ones are not checked. Only the direct
	                // EncryptionMethod child of the EncryptedData element is used.
	                if (m_algEncryptionURI == null) {
		            	// get the encryption method info for this data
		                Element encMethod = (Element)WSSecurityUtil.getDirectChild(
		                	encData, "EncryptionMethod", "http://www.w3.org/2001/04/xmlenc#");
		                
		    			if (encMethod != null) {
		    				String symEncAlgo = encMethod.getAttribute("Algorithm");
		    				DebugObjects.getPolicyDebug().debug(
		    					"EncryptionResult.init: encryption algorithm = " + symEncAlgo);
		    				m_algEncryptionURI = URI.create(symEncAlgo);						
		    			}
	                }
	            }
	        }
        }
    }

    /**
     * Get the certificate whose key pair was used for encrypting the message.
     * 
     * @return  The certificate whose key pair was used for encrypting the message.
     * 
     */
    public X509Certificate getCertificate() {
        return m_encryptedKeyCert;
    }

    private void setError(String err) {
        if (m_status != null) {
            m_status.setError(err);
        }        
        // Any recorded error makes validate() return false even if processing continues, because
        // validate() returns this flag.
        allRequiredPartsEncrypted = false;
    }
    
    private void addEncryptedPart(QName part) {
        if (m_status != null) {
            m_status.addMessagePart(part);
        }        
    }
    
    /**
     * This is never reset to true, so once a validate() call has failed, later calls on the same
     * instance also return false.
     */
    private boolean allRequiredPartsEncrypted = true;
    
    /**
     * Validate how this message is encrypted against the information provided by the 
     * calling application. Application may specify information such as the algorithms
     * used for encryption, the message parts that must be encrypted, etc.
     * 
     * 
     * @param enc       The application expectations on this message. 
     *                  <p/> Can not be null.
     * 
     * @return true if all matched; otherwise false
     */    
    public boolean validate(Encryption enc, MessageContext mc, ValidationStatus status) {
        // Keeps the status so that the setError and addEncryptedPart calls below can report into
        // it. A null status is allowed and just suppresses reporting.
        m_status = status;
        
        String policyAlg = null;
        URI   policyAlgURI = null;
        
        policyAlg = enc.getKeyEncryptionAlgorithm();
        if (policyAlg != null) {
            DebugObjects.getPolicyDebug().debug(
                "validating key transport alg against policy, expected " + policyAlg);
            try {
            	policyAlgURI = new URI(policyAlg);
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
                // A policy algorithm string that is not a valid URI counts as a mismatch, but no
                // error is recorded in the status.
                return false;
            }
            
            // URI equality is exact, so a scheme that differs only in case or has an extra
            // fragment does not match.
            if (m_algAsymmetricKeyTransportURI == null 
                || ! m_algAsymmetricKeyTransportURI.equals(policyAlgURI)) {
            	setError("key transport algorithm not matched, expected " + policyAlgURI
                    + ", found " + m_algAsymmetricKeyTransportURI);
                DebugObjects.getPolicyDebug().debug(
                    "Validation of key transport algorithm failed, found "
                    + m_algAsymmetricKeyTransportURI);                
                return false;
            }       
        }
        
        policyAlgURI = null;        
        policyAlg = enc.getAlgEncryption();
        if (policyAlg != null) {
            DebugObjects.getPolicyDebug().debug(
                "validating Encryption alg against policy, expected " + policyAlg);
            try {
            	policyAlgURI = new URI(policyAlg);
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
                return false;
            }
            if (m_algEncryptionURI == null || ! m_algEncryptionURI.equals(policyAlgURI)) {
                DebugObjects.getPolicyDebug().debug("Validation of Encryption alg failed, found "
                    + m_algEncryptionURI);                
                setError("encryption algorithm not matched, expected " + policyAlgURI
                    + ", found " + m_algEncryptionURI);
                return false;
            }
        }
        
        
        // validate token reference model
        if (! validateTokenReference(enc, mc)) {
        	return false;
        }
                
        DebugObjects.getPolicyDebug().debug(
            "EncryptionResult: validating all required message part(s) are encrypted...");
        // validate all required message parts are encrypted
        QName[] requiredParts = enc.getPartsAsQNames();
        if (requiredParts != null) {
            for (int i = 0; i < requiredParts.length; i++) {
                QName requiredPart = requiredParts[i];
                
                DebugObjects.getPolicyDebug().debug(
                    "EncryptionResult: required encrypted part " + requiredPart);
                boolean found = false;
                for (int j = 0; j < m_encryptedElements.size(); j++) {
                    QName encryptedPart = (QName)m_encryptedElements.get(j);

                    DebugObjects.getPolicyDebug().debug(
                        "EncryptionResult: found encrypted part " + encryptedPart);
                    
                    found = requiredPart.equals(encryptedPart);
                    if (found) {
                        addEncryptedPart(requiredPart);
                        break;                       
                    }
                }
                
                if (!found) {
                    // Under SP-2002, every required part has to appear in the encrypted list.
                    // Under newer policies, a part that is missing from the message is accepted.
                    if (enc.isSP2002()) {
                        String err = "required message part not encrypted: " + requiredPart;
                    	setError(err);
                        DebugObjects.getPolicyDebug().debug("EncryptionResult:" + err);
                        return false;
                    }
                    // try find if the required element exist in the message
                    NodeList nodes = m_element.getOwnerDocument().getElementsByTagNameNS(
                        requiredPart.getNamespaceURI(), requiredPart.getLocalPart());
                    
                    // The part is looked up by namespace and local name anywhere in the document
                    // that owns the EncryptedKey element, and not only in the SOAP body.
                    if (nodes.getLength() != 0) {
                    	// the part exists in the message but not encrypted, this fails
                        String err = "required message part found in message but not encrypted: "
                            + requiredPart; 
                    	// No return here, so the remaining parts are still checked and reported,
                    	// while the flag makes the overall result false.
                    	setError(err);
                        DebugObjects.getPolicyDebug().debug("EncryptionResult:" + err);
                    } else {
                    	// the required part doesn't exist in the message, other policies
                    	// may have assertions depends on this, we need to record this information
                        addEncryptedPart(requiredPart);
                        DebugObjects.getPolicyDebug().debug(
                            "EncryptionResult: required message part not encrypted: " + requiredPart);
                    }
                } else {
                    DebugObjects.getPolicyDebug().debug(
                        "EncryptionResult: required message part encrypted: " + requiredPart);
                }                
            }
        }
        
        return allRequiredPartsEncrypted;        
    }
    

}
