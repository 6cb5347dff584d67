/*
 * Records what was observed about one signature in an inbound message and checks it against a
 * Signature policy action. The constructor stores the signature element, the signing certificate
 * (null when a UsernameToken supplied the key), the token reference model, the signed parts as
 * QNames and the two algorithm URIs. validate then compares, in order, the canonicalization and
 * signature algorithms, the inherited token reference check, the first required token's type,
 * issuer and subject CN, and finally every required part. Errors and matched parts go into the
 * caller's ValidationStatus, which is kept in the inherited m_status field.
 */
package com.bradetec.ws.security.processingresult;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.action.Signature;
import com.bradetec.ws.security.action.SupportingToken;
import com.bradetec.ws.security.policy.WSSPConstants;
import com.bradetec.ws.security.policy.WSSPUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;
import javax.xml.namespace.QName;

import org.apache.axis.MessageContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SignatureResult extends EncryptionSignatureResult {

    /**
     * Null means the signature was made with a UsernameToken key; isUTSigned and both certificate
     * checks in validate rely on that.
     */
    private final X509Certificate m_signingCert;
    /**
     * Holds QName objects, one per signed element; validate compares each required part against
     * these with equals, so namespace and local name must both match.
     */
    private final Vector          m_signedElementQnames;

    /**
     * Stays null when the constructor's string cannot be parsed as a URI; validate then counts
     * null as a mismatch whenever the policy names an algorithm.
     */
    private URI m_algSignatureURI = null;
    private URI m_algCanonicalizationURI = null;
    
    /**
     * Both algorithm strings go through new URI inside an empty catch, so a malformed value leaves
     * its field null instead of throwing.
     */
    public SignatureResult(
    	Element elem, X509Certificate certificate, String tokenRefModel,
	    Vector elemQnames, String algSignature, String algCanonicalization)
    {
    	m_element             = elem;
        m_signingCert         = certificate;
        m_tokenRefModel       = tokenRefModel;
        m_signedElementQnames = elemQnames;
              
        try { m_algSignatureURI = new URI(algSignature);
        } catch (URISyntaxException e) {}
        
        try { m_algCanonicalizationURI = new URI(algCanonicalization);
        } catch (URISyntaxException e) {}

        // The message is built only when policy debugging is on; signed part QNames are appended
        // back to back with no separator.
        if (DebugObjects.getPolicyDebug().getDebug()) {
          StringBuffer sb = new StringBuffer("SignatureInfo.init: sigature alg uri = ");
          sb.append(m_algSignatureURI);
          sb.append(", canonical alg uri = ");
          sb.append(m_algCanonicalizationURI);
          sb.append(", signed messgar part(s) = ");
          if (m_signedElementQnames != null && !m_signedElementQnames.isEmpty()) {
              for (int i = 0; i < m_signedElementQnames.size(); i++) {
                  sb.append((QName)m_signedElementQnames.get(i));
              }
          }
          DebugObjects.getPolicyDebug().debug(sb.toString());
        }
    }
    
    
    
    /**
     * Indicates whether this message uses the UsernameToken for signing. 
     * 
     * @return true if UsernameToken In the message is used for signing; otherwise false.
     * 
     */
    public boolean isUTSigned(){
        return m_signingCert == null;
    }
    
    /**
     * Gets the certificate whose key was used for signing the message. 
     * 
     * @return The certificate whose key was used for signing the message.
     */
    public X509Certificate getCertificate() {
        return m_signingCert;
    }
    
    /**
     * Gets a list of message parts that are signed
     * 
     * @return a Vector of QNames for message parts that are signed
     */
    public Vector getSignedElementQnames() {
        return m_signedElementQnames;
    }


    /**
     * Besides recording the error when a status is attached, this clears allRequiredPartsSigned,
     * which is what makes validate return false for parts that are present but unsigned.
     */
    private void setError(String err) {
        if (m_status != null) {
            m_status.setError(err);
        }        
        allRequiredPartsSigned = false;        
    }
    
    /**
     * With no status attached this does nothing.
     */
    private void addSignedPart(QName part) {
        if (m_status != null) {
            m_status.addMessagePart(part);
        }        
    }
    
    /**
     * Starts true and only setError ever clears it, so after one recorded error the final return
     * of every later validate call on this object is false.
     */
    private boolean allRequiredPartsSigned = true;

    /**
     * Validate how this message is signed against the information provided by the 
     * calling application. Application may specify information such as the algorithms
     * used for signing, the message part that must be signed, the certificate that must
     * be used for signing. etc.
     * 
     * @param sig       The application expectations on this message. 
     *                  <p/> Can not be null.
     * 
     * @return true if all matched; otherwise false
     */    
    public boolean validate(Signature sig, MessageContext mc, ValidationStatus status) {
        // Stored first because setError and addSignedPart write through m_status; a null status is
        // accepted and simply drops those records.
        m_status = status;
        
        String policyAlg = null;
        URI    policyAlgURI = null;
        
        // Each algorithm check is skipped when the policy value is null; a policy value that is
        // not a valid URI fails validation at once with no error written to the status.
        policyAlg = sig.getAlgCanonicalization();
        if (policyAlg != null) {
            DebugObjects.getPolicyDebug().debug(
                "SignatureResult: "
                + "Validating canonicalization alg against policy, expected " + policyAlg);
            try {
            	policyAlgURI = new URI(policyAlg);
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
                return false;
            }
                    
            // URI.equals is used, so a found null fails against any policy value.
            if (m_algCanonicalizationURI == null || ! m_algCanonicalizationURI.equals(policyAlgURI)) {
                DebugObjects.getPolicyDebug().debug(
                    "SignatureResult: Validation of canonicalization alg failed, found " 
                    + m_algCanonicalizationURI);                 
                setError("canonicalization algorithm not matched, expected " + policyAlgURI
                    + ", found " + m_algCanonicalizationURI);
                return false;
            }       
        }

        policyAlg = sig.getAlgSignature();
        if (policyAlg != null) {
            DebugObjects.getPolicyDebug().debug(
                "SignatureResult: "
                + "Validating signature alg against policy, expected " + policyAlg);
            try {
            	policyAlgURI = new URI(policyAlg);
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
                return false;
            }
                        
            if (m_algSignatureURI == null || ! m_algSignatureURI.equals(policyAlgURI)) {
                DebugObjects.getPolicyDebug().debug(
                    "SignatureResult: Validation of signature alg failed, found "
                    + m_algSignatureURI);
                setError("signature algorithm not matched, expected " + policyAlgURI
                    + ", found " + m_algSignatureURI);
                return false;
            }
        }

        
        // validate token reference model
        if (! validateTokenReference(sig, mc)) {
            return false;
        }
                
        
        
        // Only the first entry of the policy token list is inspected; a null or empty list skips
        // the type, issuer and subject checks entirely.
        List requiredTokens = sig.getTokenList(); 
        if (requiredTokens != null && !requiredTokens.isEmpty()) {
            DebugObjects.getPolicyDebug().debug("SignatureResult: Validating cert against policy...");
            SupportingToken sta = (SupportingToken) requiredTokens.get(0);
            // Any token type other than X.509 v3 fails here without writing an error to the
            // status.
            if (! sta.getTokenType().equals(WSSPConstants.QN_TOKENTYPE_X509V3) ) {
                DebugObjects.getPolicyDebug().debug(
                    "SignatureResult: "
                    + "Security token type required for signature not supported, found "
                    + sta.getTokenType());
                return false;
            }
            // if issuer is required
            String requiredIssuer = sta.getTokenIssuer();
            if (requiredIssuer != null) {
                DebugObjects.getPolicyDebug().debug(
                    "SignatureResult: Validating cert issuer against by policy, expected " 
                    + requiredIssuer);
                // X500Principal equality compares canonical distinguished names, so the policy
                // string need not match the certificate's issuer text character for character.
                X500Principal requiredIssuerX500Principal = new X500Principal(requiredIssuer);
                // m_signingCert is null for a UsernameToken-signed result, which fails here if
                // the policy requires an X.509 issuer.
                if (m_signingCert == null
                    || ! requiredIssuerX500Principal.equals(m_signingCert.getIssuerX500Principal())) {
                    DebugObjects.getPolicyDebug().debug(
                        "SignatureResult: Validation of cert issuer failed, found "
                        + (m_signingCert == null ? null : m_signingCert.getIssuerX500Principal()));
                    return false;
                }
            }
            
            if (sta.getSubjectName() != null) {
                DebugObjects.getPolicyDebug().debug(
                    "SignatureResult: Validating the subject name match, match type = "
                    + sta.getSubjectNameMatchType() + ", expected subject = " + sta.getSubjectName());
                // Only the CN value taken from the certificate subject is handed to
                // WSSPUtils.match, not the whole distinguished name, together with the policy's
                // match type.
                if (m_signingCert == null
                    || ! WSSPUtils.match(sta.getSubjectNameMatchType(), sta.getSubjectName(), 
                    parseCN(m_signingCert.getSubjectDN().getName()))) {
                    DebugObjects.getPolicyDebug().debug(
                        "SignatureResult: Validation of subject name failed, found "
                        + (m_signingCert == null ? null : parseCN(m_signingCert.getSubjectDN().getName())));
                    return false;
                }
            }
        }

        
        DebugObjects.getPolicyDebug().debug(
            "SignatureResult: Validating all required message part(s) are signed...");
        // validate all required message parts are signed
        QName[] requiredParts = sig.getPartsAsQNames();
        if (requiredParts != null) {
            for (int i = 0; i < requiredParts.length; i++) {
                QName requiredPart = requiredParts[i];
                
                DebugObjects.getPolicyDebug().debug(
                    "SignatureResult: "
                    + "required message part = " + requiredPart);
                boolean found = false;
                // For each required part the first equal signed QName is recorded and ends the
                // inner scan; with two required and three signed parts that is at most six
                // comparisons.
                for (int j = 0; j < m_signedElementQnames.size(); j++) {
                    QName signedPart = (QName)m_signedElementQnames.get(j);

                    DebugObjects.getPolicyDebug().debug(
                        "SignatureResult: signed message part = " + signedPart);
                    
                    found = requiredPart.equals(signedPart);
                    if (found) {
                        addSignedPart(requiredPart);
                        break;                       
                    }
                }
                
                if (!found) {
                    // Under SP-2002 an unsigned required part fails immediately, whether or not
                    // the element exists in the message, and later parts are not checked.
                    if (sig.isSP2002()) {
                        String err = "required message part not signed: " + requiredPart;
                    	setError(err);
                        DebugObjects.getPolicyDebug().debug("SignatureResult:" + err);
                        return false;
                    }
                    
                    // try find if the required element exist in the message
                    NodeList nodes = m_element.getOwnerDocument().getElementsByTagNameNS(
                        requiredPart.getNamespaceURI(), requiredPart.getLocalPart());
                    
                    // Otherwise the loop carries on after a failure, so every present but unsigned
                    // part gets its own setError call, and a part absent from the whole document
                    // counts as satisfied.
                    if (nodes.getLength() != 0) {
                    	// the part exists in the message but not signed, this fails
                        String err = "required signed part found in message but not signed: "
                            + requiredPart; 
                    	setError(err);
                        DebugObjects.getPolicyDebug().debug("SignatureResult:" + err);
                    } else {
                    	// the required part doesn't exist in the message, other policies
                    	// may have assertions depends on this, we need to record this information
                        addSignedPart(requiredPart);
                        DebugObjects.getPolicyDebug().debug(
                            "SignatureResult: required signed part not found in message: " + requiredPart);
                    }
                } else {
                    DebugObjects.getPolicyDebug().debug(
                        "SignatureResult: required signed part found: " + requiredPart);
                }                
            }
        }
        
        // True only if setError was never called on this object; the early returns above do not
        // reach this line.
        return allRequiredPartsSigned;    
    }
    
    
    /**
     * Returns the trimmed value of the first comma-separated component that begins with uppercase
     * CN=; for example OU=Dev, CN=host1, O=Example yields host1. A null input or a subject with no
     * such component gives null.
     */
    private static String parseCN(String rdn) {    
        if (rdn == null) return null;
        
        StringTokenizer tknizer = new StringTokenizer(rdn, ",", false);
    
        while (tknizer.hasMoreElements()) {
    
            String token = (String)tknizer.nextElement();
            token = token.trim();
            
            if (token.startsWith("CN=")) {
                return token.substring("CN=".length(), token.length());
            }
        }
    
        return null;
    }
}
