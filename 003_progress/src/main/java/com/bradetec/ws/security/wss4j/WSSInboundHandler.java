/*
 * Checks the WS-Security header of an inbound Axis SOAP message and records the outcome on the
 * message context. The message is a service request on the server side or a service response on
 * the client side. handleInboundMessage loads a trust store and a decryption key store into a
 * per-call RequestContext. It then looks up the wsse:Security header under several actor URIs,
 * passes it to the shared security engine, serializes the DOM back into the SOAP part and detaches
 * the processed header. The engine's results are split by type, username tokens are authenticated
 * and signer certificates trust-checked. The results are then matched against each inbound policy
 * alternative in turn. The final result is put at the front of the RECV_RESULTS vector for later
 * handlers, and a failed check is raised as an AxisFault in the WS-Security namespace.
 */
package com.bradetec.ws.security.wss4j;

import com.bradetec.net.http.ws.WSHttpInRequest;
import com.bradetec.net.http.ws.WSHttpOutRequest;
import com.bradetec.security.cert.BrokerCertificateStore;
import com.bradetec.security.cert.BrokerKeyStore;
import com.bradetec.security.cert.BrokerTrustStore;
import com.bradetec.security.cert.TrustStore;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.axis.handlers.PolicyFromWSDLHandler;
import com.bradetec.ws.security.action.Action;
import com.bradetec.ws.security.action.Encryption;
import com.bradetec.ws.security.action.MessagePart;
import com.bradetec.ws.security.action.Signature;
import com.bradetec.ws.security.action.SupportingToken;
import com.bradetec.ws.security.action.Timestamp;
import com.bradetec.ws.security.action.TransportBindingAction;
import com.bradetec.ws.security.policy.SecurityPolicyAlternative;
import com.bradetec.ws.security.policy.WSSPConstants;
import com.bradetec.ws.security.processingresult.EncryptionResult;
import com.bradetec.ws.security.processingresult.ProcessingResult;
import com.bradetec.ws.security.processingresult.SignatureResult;
import com.bradetec.ws.security.processingresult.SupportingTokenResult;
import com.bradetec.ws.security.processingresult.TimestampResult;
import com.bradetec.ws.security.processingresult.TransportBindingResult;
import com.bradetec.ws.security.processingresult.ValidationStatus;
import com.bradetec.wsp.OperationContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPHeader;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.SOAPPart;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.utils.XMLUtils;
import org.apache.ws.security.SOAPConstants;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.util.WSSecurityUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Process the inbound web service messages and retrieve WS Security headers from the SOAP message,
 * validate them, and save the processing results for further processing in the sub-sequent handler/s.
 * 
 */
public class WSSInboundHandler
{
    /**
     * Security engine singleton taken once in the constructor. It processes the header and
     * supplies the password, X.509 and domain trust managers used by authenticate and verifyTrust.
     */
    private SonicWSSecurityEngine secEngine = null;

    /**
     * The data/message context of a WS Security operation
     */
    private class RequestContext
    {
        /**
         * Set right after the RequestContext is created in handleInboundMessage. The loaders read
         * it to tell the client side from the server side.
         */
        MessageContext msgContext = null;

        /**
         * Filled by loadSignatureCrypto. It stays null when no trust store is obtained, and
         * verifyTrust turns that null into a FailedAuthentication fault.
         */
        Crypto sigCrypto = null;

        /**
         * Filled by loadDecryptionCrypto and handed to the engine as the key store wrapper for
         * decrypting message content.
         */
        Crypto decCrypto = null;

        int timeToLive = 300;

        /**
         * Called from the finally block of handleInboundMessage, so the references are dropped on
         * every exit path, faults included.
         */
        void clear()
        {
            decCrypto = null;
            msgContext = null;
            sigCrypto = null;
        }
    }

    /**
     * Trust store wrapper for signature verification
     */
    private class SignatureCrypto extends Merlin
    {
        /**
         * When true, verifyTrust also maps the signer certificate to an internal user and faults
         * if no user is found. loadSignatureCrypto sets it to false on the client side.
         */
        private boolean m_cert2uid = true;

        SignatureCrypto(KeyStore trustStore, boolean cert2uid) throws Exception
        {
            // super(null) gives Merlin no properties to load a store from, so the inherited
            // keystore field is then set directly to the trust store supplied by the caller.
            super(null);
            keystore = trustStore;
            m_cert2uid = cert2uid;
        }
    }

    /**
     * Key store wrapper for message decryption
     */
    private class DecryptionCrypto extends Merlin
    {
        DecryptionCrypto(KeyStore keyStore) throws Exception
        {
            // Same pattern as SignatureCrypto: no properties are passed, and the supplied key
            // store is placed into Merlin's keystore field.
            super(null);
            keystore = keyStore;
        }
    }

    /**
     * Used for signature processing, only opens the cert store
     */
    private class CertCrypto extends Merlin
    {
        CertCrypto(KeyStore keyStore) throws Exception
        {
            // Wraps the certificate store that loadCertCrypto builds for each header passed to the
            // engine, using the same direct keystore assignment.
            super(null);
            keystore = keyStore;
        }
    }

    /**
     * Password call back 
     */
    private class PasswordCallbackHandler implements CallbackHandler
    {
        /**
         * Alias and password of the one private key this handler will release to the engine. Any
         * other alias gets no password.
         */
        private String m_x509Alias = null;
        private char[] m_x509Pwd = null;

        /**
         * On the client, the alias and password come from the signing certificate settings of the
         * outgoing request. On the server, the operation context's signing certificate is
         * preferred, and the service alias and private key password are the fallback.
         */
        PasswordCallbackHandler(MessageContext mc)
        {
            if (mc.isClient())
            {
                // The outgoing HTTP request is read from the context under this key and cast to
                // WSHttpOutRequest.
                WSHttpOutRequest request = (WSHttpOutRequest) mc.getProperty("com.bradetec.net.http.HttpOutRequest");

                m_x509Alias = request.getSigningCertAlias();
                m_x509Pwd = request.getSigningCertPrivateKeyPwd();
                DebugObjects.getHandlerDebug().debug(
                                "WSSInboundHandler: keystore alias for the request signer = "
                                                + m_x509Alias);
            }
            else // server
            {
                OperationContext oc = (OperationContext) mc.getProperty("COM_SONIC_WS_OPERATION_CONTEXT");

                if (oc != null)
                {
                    m_x509Alias = oc.getSigningCertAlias();
                    // The operation context holds the password as a String; it is turned into a
                    // char array, and a null password stays null.
                    m_x509Pwd = oc.getSigningCertPassword() == null ? null
                                    : oc.getSigningCertPassword().toCharArray();
                }

                // If either value is missing, both are replaced from the inbound request, so the
                // alias and password always come from the same source. Example: an operation
                // context with an alias but no password yields the service alias and the service
                // key password.
                if (m_x509Alias == null || m_x509Pwd == null)
                {
                    m_x509Alias = ((WSHttpInRequest) mc.getProperty("com.bradetec.net.http.HttpInRequest"))
                                    .getServiceAlias();
                    m_x509Pwd = ((WSHttpInRequest) mc.getProperty("com.bradetec.net.http.HttpInRequest"))
                                    .getServicePrivateKeyPwd();
                }

                DebugObjects.getHandlerDebug().debug(
                                "WSSInboundHandler: keystore alias for the service = " + m_x509Alias);
            }
        }

        /**
         * Answers password callbacks from the engine. A callback that is not a WSPasswordCallback
         * aborts the whole batch with UnsupportedCallbackException. Example: with stored alias
         * "svc", a DECRYPT callback for "svc" gets the stored password. A DECRYPT callback for
         * "other" only produces a debug line and is left without a password.
         */
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
        {
            for (int i = 0; i < callbacks.length; i++)
            {
                if (!(callbacks[i] instanceof WSPasswordCallback))
                {
                    throw new UnsupportedCallbackException(callbacks[i],
                                    "Unrecognized Callback");
                }

                WSPasswordCallback passwordCallback = (WSPasswordCallback) callbacks[i];

                // Only DECRYPT usage is served. Callbacks with any other usage pass through the
                // loop unanswered and raise no exception.
                if (passwordCallback.getUsage() == WSPasswordCallback.DECRYPT)
                {
                    if (m_x509Alias != null
                                    && passwordCallback.getIdentifer().equals(m_x509Alias))
                    {
                        DebugObjects.getHandlerDebug().debug(
                                        "WSSInboundHandler: Retrieving private key password for "
                                                        + passwordCallback.getIdentifer());
                        passwordCallback.setPassword(new String(m_x509Pwd));
                    }
                    else
                    {
                        DebugObjects.getHandlerDebug().debug(
                                        "WSSInboundHandler: Unable to retrieve private key password for "
                                                        + passwordCallback.getIdentifer()
                                                        + ", expected alias = " + m_x509Alias);
                    }
                }
            }
        }
    }

    /**
     * Constructor
     */
    public WSSInboundHandler()
    {
        // The singleton is cast to its concrete engine type because processSecurityHeader and the
        // trust-manager getters are called on that type.
        secEngine = (SonicWSSecurityEngine) SonicWSSecurityEngine.getInstance();
    }

    /**
     * Returns the SOAP actor configured on the inbound HTTP request stored in the context. It
     * returns null when the context holds no such request or the request has no actor.
     */
    private String getActor(MessageContext mc)
    {
        String actor = null;
        
        WSHttpInRequest req = (WSHttpInRequest) mc.getProperty("com.bradetec.net.http.HttpInRequest");
        
        if (req != null)
            actor = req.getSoapActor();

        return actor;
    }

    /**
     * Collects the alternative's actions of one type, keeping their order. It returns null for a
     * null policy or a policy with no actions at all. It returns an empty Vector when actions
     * exist but none has the requested type, and callers treat null and empty alike as "not
     * required".
     */
    private Vector getAction(SecurityPolicyAlternative policy, int actionType)
    {
        Vector actionsByType;
        
        if (policy == null || policy.getActions().length == 0)
            return null;

        Action[] actions = policy.getActions();
        actionsByType = new Vector();

        for (int i = 0; i < actions.length; i++)
        {
            if (actions[i].getType() == actionType)
            {
                DebugObjects.getHandlerDebug().debug("WSSInboundHandler: required action:\n" + actions[i]);

                actionsByType.add(actions[i]);
            }
        }
        
        return actionsByType;
    }

    /**
     * Server-side entry point; it runs the same logic as the client side, and isClient on the
     * context decides the direction-specific steps.
     */
    public void handleServerRequest(MessageContext msgContext) throws AxisFault
    {
        handleInboundMessage(msgContext);
    }

    /**
     * Client-side entry point for service responses; it shares handleInboundMessage with the
     * server path.
     */
    public void handleClientResponse(MessageContext msgContext) throws AxisFault
    {
        handleInboundMessage(msgContext);
    }

    /**
     * Runs the whole inbound pipeline in a fixed order. The steps are: load the stores, locate and
     * process the header, rewrite the message without the header, authenticate tokens, check
     * signer trust, match the policy alternatives, and store the result. Each step relies on state
     * the earlier ones leave behind, such as wsResult, actor, reqData.sigCrypto and the re-parsed
     * envelope.
     */
    private void handleInboundMessage(MessageContext msgContext) throws AxisFault
    {
        Message soapMessage = null;
        Document doc = null;

        DebugObjects.getHandlerDebug().debug(
                        "WSSInboundHandler: processing "
                                        + (msgContext.isClient() ? "service response"
                                                        : "client request"));

        soapMessage = msgContext.getCurrentMessage();

        // A context without a current message has nothing to check. The method returns without a
        // fault and without adding a RECV_RESULTS entry.
        if (soapMessage == null)
            return;

        try
        {
            // The engine works on a DOM Document, so the Axis envelope is converted first.
            doc = soapMessage.getSOAPEnvelope().getAsDocument();
        }
        catch (Exception ex)
        {
            DebugObjects.getHandlerDebug().debug(
                            "WSSInboundHandler: Empty soap envelope or failure to convert the soap envelope into document:"
                                            + ex.getMessage());
            // A missing envelope or a failed conversion also ends processing quietly, with no
            // fault and no stored result.
            return;
        }

        DebugObjects.getHandlerDebug().debug(
                        "WSSInboundHandler: SOAP message received:\n"
                                        + XMLUtils.PrettyDocumentToString(doc));

        RequestContext reqData = new RequestContext();
        reqData.msgContext = msgContext;
        // The request context is published on the message context under this key so code sharing
        // the context can reach it. Its contents are cleared in the finally block below.
        msgContext.setProperty("com.bradetec.ws.security.wss4j.InboundProcessor$RequestData", reqData);

        try
        {
            // Both stores are loaded before the header lookup. decCrypto is needed by the engine
            // call, and sigCrypto by verifyTrust later on. Either loader raises an AxisFault,
            // which the outer catch passes through unchanged.
            loadSignatureCrypto(reqData);
            loadDecryptionCrypto(reqData);

            Element securityHeader = null;
            Vector wsResult = null;
            String actor = getActor(msgContext);

            try
            {
                // A null actor becomes the empty string so the equalsIgnoreCase test below cannot
                // throw, and the first lookup is made with the empty actor.
                if (actor == null)
                    actor = "";

                /*
                 * Parse the security header. It is possible to find more than one wsse:Security header in SOAP message 
                 * if there are more than one actors defines in the client side policy (multiple wsp:Policy elements with 
                 * Usage = wsp:Use or not defined). To be able to process each security header, it is necessary to 
                 * try each of the actor until the right actor is found or no security header is found.
                 */
                SOAPConstants soapConstants = WSSecurityUtil.getSOAPConstants(doc
                                .getDocumentElement());

                // The first lookup uses the configured actor; the fallbacks below run only when it
                // finds no header.
                securityHeader = WSSecurityUtil.getSecurityHeader(doc, actor, soapConstants);
                
                if (securityHeader == null)
                {
                    // Fallback order: for the SOAP 1.2 ultimateReceiver role, the lookup tries the
                    // empty actor, then the SOAP 1.2 next role, then the SOAP 1.1 next actor. For
                    // any other actor, the empty string included, only the two next URIs are
                    // tried. Example: configured "urn:a" with no matching header leaves actor set
                    // to the SOAP 1.1 next URI. That last-tried value ends up in faults and in the
                    // stored ProcessingResult.
                    if (actor.equalsIgnoreCase("http://www.w3.org/2003/05/soap-envelope/role/ultimateReceiver"))
                    {
                        // try the following possible actors
                        actor = "";
                        // The empty actor is tried first here because the configured
                        // ultimateReceiver role may have been written without an actor attribute
                        // in the message.
                        securityHeader = WSSecurityUtil.getSecurityHeader(doc, actor, soapConstants);
                        
                        if (securityHeader == null)
                        {
                            actor = "http://www.w3.org/2003/05/soap-envelope/role/next"; 
                            securityHeader = WSSecurityUtil.getSecurityHeader(doc, actor, soapConstants);
                            if (securityHeader == null)
                            {
                                actor = "http://schemas.xmlsoap.org/soap/actor/next"; 
                                securityHeader = WSSecurityUtil.getSecurityHeader(doc, actor, soapConstants);
                            }
                        }
                    }
                    else if (securityHeader == null)
                    {
                        // Fallback for every actor other than ultimateReceiver, including the
                        // empty one; SOAP 1.2 is tried before SOAP 1.1.
                        actor = "http://www.w3.org/2003/05/soap-envelope/role/next";
                        securityHeader = WSSecurityUtil.getSecurityHeader(doc, actor, soapConstants);
                        if (securityHeader == null)
                        {
                            actor = "http://schemas.xmlsoap.org/soap/actor/next"; 
                            securityHeader = WSSecurityUtil.getSecurityHeader(doc, actor, soapConstants);
                        }

                    }
                }
             
                // With no header under any tried actor, the engine is not called and wsResult
                // stays null. The policy check below then decides whether a message without
                // security is acceptable.
                if (securityHeader != null)
                {
                    DebugObjects.getHandlerDebug().debug(
                                    "WSSInboundHandler: Processing WS-Security header for '" + actor
                                                    + "' actor.");

                    // do the all the work
                    wsResult = secEngine.processSecurityHeader(securityHeader,
                                    new PasswordCallbackHandler(reqData.msgContext), loadCertCrypto(), 
                                    reqData.decCrypto
                                    );
                }
            }
            catch (WSSecurityException ex)
            {
                // authentication or security processing error
                AxisFault fault = new AxisFault(new QName(
                                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                "InvalidSecurity"),
                                "An error was discovered processing the wsse:Security header.", actor, (Element[]) null);
                
                // Only WSSecurityException is mapped here. It becomes an InvalidSecurity fault
                // carrying the last tried actor, the exception message as its only detail and the
                // original stack trace. Other exceptions reach the generic catch at the end.
                fault.clearFaultDetails();
                fault.addFaultDetailString(ex.getMessage());
                fault.setStackTrace(ex.getStackTrace());
                throw fault;
            }

            // The header is removed only when one was found and processed. Otherwise the message
            // is left untouched.
            if (securityHeader != null)
            {
                /* Now remove the WS-Security header from the SOAPEnvelope,
                 * keeping the processed state of the other headers.
                 */
                ArrayList processedHeaders = new ArrayList();
                // The processed flags of the current header elements are recorded by QName first.
                // Resetting the SOAP part from bytes below makes Axis rebuild the envelope, and
                // the rebuilt header elements start unprocessed.
                Iterator iterator = soapMessage.getSOAPEnvelope().getHeaders().iterator();
                while(iterator.hasNext()){
                    SOAPHeaderElement tempHeader = (SOAPHeaderElement)iterator.next();
                    if(tempHeader.isProcessed()){
                        processedHeaders.add(tempHeader.getQName());
                    }
                }
                
                SOAPPart sPart = (SOAPPart)soapMessage.getSOAPPart();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The DOM the engine worked on is serialized back, so changes it made there, such
                // as decrypted content, become part of the message that later handlers see.
                org.apache.xml.security.utils.XMLUtils.outputDOM(doc, os, true);
                // Storing the bytes in FORM_BYTES form makes the next getSOAPEnvelope call parse
                // them into a fresh envelope. The header lookups below therefore run on the
                // rebuilt message.
                sPart.setCurrentMessage(os.toByteArray(), SOAPPart.FORM_BYTES);
                
                // The processed flag is restored by name. Every header sharing a recorded QName is
                // marked, so a same-named header that was unprocessed before the rebuild is marked
                // as well.
                iterator= processedHeaders.iterator();
                while(iterator.hasNext()){
                    QName qname = (QName)iterator.next();
                    Enumeration headersByName = soapMessage.getSOAPEnvelope().getHeadersByName(qname.getNamespaceURI(),qname.getLocalPart());
                    while(headersByName.hasMoreElements()){
                        SOAPHeaderElement tempHeader = (SOAPHeaderElement)headersByName.nextElement();
                        tempHeader.setProcessed(true);
                    }
                }
                
                SOAPHeader sHeader = null;
                try
                {
                    // The header is read from the rebuilt envelope; any failure here becomes an
                    // InvalidSecurity fault with a fixed detail string.
                    sHeader = soapMessage.getSOAPEnvelope().getHeader();
                }
                catch (Exception ex)
                {
                    AxisFault fault = new AxisFault(new QName(
                                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                    "InvalidSecurity"),
                                    "An error was discovered processing the wsse:Security header.", actor, (Element[]) null);
                    
                    fault.clearFaultDetails();
                    fault.addFaultDetailString("Error retrieving the SOAP header after security processing");
                    fault.setStackTrace(ex.getStackTrace());
                    throw fault;
                }
                
                javax.xml.soap.SOAPHeaderElement headerElement = null;
                // The search is limited to headers aimed at the actor under which the security
                // header was found. The first Security element in the WSSE namespace is marked
                // processed, the flag Axis checks for mustUnderstand headers.
                Iterator headers = sHeader.examineHeaderElements(actor);

                while (headers.hasNext())
                {
                    javax.xml.soap.SOAPHeaderElement header = (javax.xml.soap.SOAPHeaderElement) headers.next();

                    if (header.getLocalName().equals("Security")
                                    && header.getNamespaceURI().equals(
                                                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"))
                    {
                        headerElement = header;
                        ((org.apache.axis.message.SOAPHeaderElement) headerElement).setProcessed(true);
                        break;
                    }
                }

                // A security header that was processed but cannot be found again in the rebuilt
                // envelope is treated as a security error.
                if (headerElement == null)
                {
                    AxisFault fault = new AxisFault(new QName(
                                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                    "InvalidSecurity"),
                                    "An error was discovered processing the wsse:Security header.", actor, (Element[]) null);
                    
                    fault.clearFaultDetails();
                    fault.addFaultDetailString("Error retrieving the SOAP header after security processing");                    
                    throw fault;
                }

                DebugObjects.getHandlerDebug().debug(
                                "WSSInboundHandler: removing the processed security header - \n"
                                                + headerElement);

                // Detaching removes the processed security header, so handlers further down the
                // chain receive the message without it.
                headerElement.detachNode();

                // clear the recorder
                soapMessage.getSOAPEnvelope().setRecorder(null);

                DebugObjects.getHandlerDebug().debug(
                                "WSSInboundHandler: Post-processing SOAP message");
                DebugObjects.getHandlerDebug().debug(
                                XMLUtils.PrettyDocumentToString(soapMessage.getSOAPEnvelope()
                                                .getAsDocument()));
            }

            Object[] signatureResults = null; 
            Object[] supportingTokenResults = null;
            Object[] timestampResults = null;
            Object[] encryptionResults = null;
            
            // The engine results are split by type. Each array is null when wsResult is null or
            // empty or holds no entry of that type; it is never an empty array.
            timestampResults = fetchActionResult(wsResult, WSConstants.TS);
            supportingTokenResults = fetchActionResult(wsResult, WSConstants.UT);
            signatureResults = fetchActionResult(wsResult, WSConstants.SIGN);
            encryptionResults = fetchActionResult(wsResult, WSConstants.ENCR);
            
            // Every username token is authenticated before any policy check, whether or not the
            // policy asks for one. The first failure aborts with FailedAuthentication. On success,
            // authenticate also replaces the username in the result with the principal name and
            // clears the password.
            if (supportingTokenResults != null)
            {
                // authenticate all the incoming user
                for (int i = 0; i < supportingTokenResults.length; i++)
                {
                    SupportingTokenResult tokenResult = (SupportingTokenResult) supportingTokenResults[i];

                    // The fault names the username from the token result; since authenticate
                    // failed, it is still the name the sender supplied.
                    if (!authenticate(tokenResult))
                    {
                        AxisFault fault = new AxisFault(new QName(
                                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                        "FailedAuthentication"),
                                        "The security token could not be authenticated or authorized", actor, (Element[]) null);
                        fault.clearFaultDetails();
                        fault.addFaultDetailString(
                                        "Failed to authenticate Username token, uid = "
                                        + tokenResult.getUsername());
                        throw fault;
                    }
                }
            }
            
            // Each signature result that carries a certificate is checked against the trust store;
            // results without a certificate are skipped here. verifyTrust can also throw its own
            // faults, for a missing trust store or a signer that maps to no user.
            if (signatureResults != null)
            {
                for (int i = 0; i < signatureResults.length; i++)
                {
                    SignatureResult sigInfo = (SignatureResult) signatureResults[i];
                    X509Certificate returnCert = sigInfo.getCertificate();

                    if (returnCert != null)
                    {
                        // reqData.sigCrypto is either null or a SignatureCrypto, so the cast
                        // always holds; the null case is handled inside verifyTrust.
                        if (!verifyTrust(returnCert, (SignatureCrypto) reqData.sigCrypto))
                        {
                            AxisFault fault = new AxisFault(new QName(
                                            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                            "FailedAuthentication"),
                                            "The security token could not be authenticated or authorized", null, (Element[]) null);
                            fault.clearFaultDetails(); 
                            fault.addFaultDetailString("Signing certificate not trusted, subject DN = "
                                                + returnCert.getSubjectDN().getName());
                            throw fault;
                        }

                        // now retrieve the signing certificate
                        if (!msgContext.isClient()) // server side request
                        {
                            // On the server, each trusted signer certificate is stored on the
                            // inbound request. When several signature results carry certificates,
                            // the last one processed stays set.
                            WSHttpInRequest request = (WSHttpInRequest)msgContext.getProperty("com.bradetec.net.http.HttpInRequest");
                            
                            request.setSigningCertificate(returnCert);

                            DebugObjects.getHandlerDebug().debug(
                                            "WSSInboundHandler: saving the signing cert to encrypt the response, cert info:\n" + returnCert);
                        }
                    }
                }
            }
            
            SecurityPolicyAlternative policyAlternatives[] = null;
            
            // The server side fills the inbound policy on demand from the WSDL policy handler when
            // the property is not yet set. The client side only reads whatever an earlier step has
            // stored.
            if (!msgContext.isClient())
            {
                if (msgContext.getProperty("com.bradetec.ws.security.policy.InboundPolicy") == null)
                {
                    PolicyFromWSDLHandler handler = (PolicyFromWSDLHandler)msgContext.getProperty("com.bradetec.ws.axis.handlers.PolicyFromWSDLHandler");
                    
                    // The return value is ignored. The alternatives are read back from the
                    // InboundPolicy property just below.
                    handler.getPolicy(msgContext);
                }

                policyAlternatives = (SecurityPolicyAlternative[]) msgContext
                            .getProperty("com.bradetec.ws.security.policy.InboundPolicy");
            }                
            else
                policyAlternatives = (SecurityPolicyAlternative[]) msgContext
                        .getProperty("com.bradetec.ws.security.policy.InboundPolicy");
            
            // With no policy on the context, no policy checks run and the result is stored as is.
            if (policyAlternatives != null)
            {
                // now check the policy alternatives
                DebugObjects.getHandlerDebug().debug(
                                "WSSInboundHandler: policy alternative count = " + policyAlternatives.length);

                // Alternatives are tried in order. A failed check stores a fault and moves on to
                // the next alternative. The first alternative that passes, or that requires
                // nothing, clears the fault and stops the loop. Example: alternative 0 needs a
                // signature that is missing, and alternative 1 needs only a valid timestamp that
                // is present. Alternative 0 sets a fault, alternative 1 clears it, and nothing is
                // thrown. An empty array leaves the fault null and passes.
                int actionCount = 0;
                Vector supportingTokenActions = null;
                Vector timestampActions = null;
                Vector signatureActions = null;
                Vector encryptionActions = null;
                Vector transportBindingActions = null;
                
                AxisFault fault = null;
                
                for (int pa = 0; pa < policyAlternatives.length; pa++) 
                {
                    /*
                     * count how many security actions are required in this policy alternative. Quit if 0 is counted.
                     * Different types of action requires different types of processing result:
                     * Timestamp --> TimestampResult
                     * SupportingToken --> SupportingTokenResult
                     * Signature --> SignatureResult
                     * Encryption --> EncryptionResult
                     */
                    actionCount = 0;
                    // actionCount adds up supporting token, timestamp, signature and encryption
                    // actions only. Transport binding actions are not counted, so an alternative
                    // whose only actions are transport bindings is accepted at the zero check
                    // below.
                    supportingTokenActions = getAction(policyAlternatives[pa], Action.SUPPORTING_TOKEN);
                    
                    if (supportingTokenActions != null)
                        actionCount += supportingTokenActions.size();
                    
                    timestampActions = getAction(policyAlternatives[pa], Action.TIMESTAMP);
                    
                    if (timestampActions != null) 
                        actionCount += timestampActions.size();
                    
                    signatureActions = getAction(policyAlternatives[pa], Action.SIGNATURE);
                    
                    if (signatureActions != null) 
                        actionCount += signatureActions.size();
                    
                    encryptionActions = getAction(policyAlternatives[pa], Action.ENCRYPTION);
                    
                    if (encryptionActions != null) 
                        actionCount += encryptionActions.size();
                    
                    transportBindingActions = getAction(
                                    policyAlternatives[pa], Action.TRANSPORT_BINDING);
                    
                    if (transportBindingActions != null) 
                        DebugObjects.getHandlerDebug().debug(
                                        "WSSInboundHandler: processing " + transportBindingActions.size() + " TransportBinding Actions");
                    
                    DebugObjects.getHandlerDebug().debug(
                                    "WSSInboundHandler: security assertion count of policy alternative " + pa + " = " + actionCount);
                    
                    // Zero counted actions means the alternative requires no message security; it
                    // is accepted at once, even when the message carried no header.
                    if (actionCount == 0) // no security required
                    {
                        DebugObjects.getHandlerDebug().debug("WSSInboundHandler: no security required.");
                        fault = null;
                        break;
                    }
                    
                    // Without any engine results every alternative with required actions fails
                    // here. For 2002-style policies there must also be at least as many results as
                    // counted actions. Example: a 2002 alternative with signature, encryption and
                    // timestamp counts 3, so 2 results fail. A non-2002 alternative with 2 results
                    // continues to the per-type checks.
                    if (wsResult == null || (actionCount > wsResult.size()
                                    && policyAlternatives[pa].isPolicy2002()))
                    {
                        DebugObjects.getHandlerDebug().debug(
                                        "WSSInboundHandler: Missing security header element(s), expected = "
                                        + actionCount +  ", found = " + (wsResult == null ? 0 : wsResult.size()));

                        // Each failed check builds a new fault, so the fault thrown after the loop
                        // always describes the last failed alternative.
                        fault = initFault(actor);
                        fault.addFaultDetailString("Message has no required security header");
                        
                        // try the next policy alternative
                        continue;
                    }

                    /* now validate action by action. The assertions includes: 
                     * -> witness of security tokens (signature result, supporting tokens, timestamp)
                     * -> integrity assertion
                     * -> confidentiality assertion
                     * -> usernametoken 
                     * 
                     * Quit if any of the above cannot be validated to true.
                     */
                    
                    // step 1: timestamp
                    boolean timestampRequired = false;
                    
                    // A timestamp is required as soon as the alternative has a Timestamp action;
                    // its absence from the results fails this alternative.
                    if (timestampActions != null && !timestampActions.isEmpty())
                    { 
                        timestampRequired = true;
                        DebugObjects.getHandlerDebug().debug(
                                    "WSSInboundHandler: timestamp is required by the policy.");
                    }
                    
                    if (timestampRequired && timestampResults == null) 
                    {
                        // try the next policy alternative
                        fault = initFault(actor);
                        fault.addFaultDetailString("Message has no required timestamp");                    
                        continue;
                    }
                    
                    Timestamp timestampAction = null;
                    // Only the first Timestamp action is used as the criterion for every timestamp
                    // result.
                    if (timestampRequired) timestampAction = (Timestamp)timestampActions.get(0);
                    
                    boolean timestampValid = true;
                    
                    // Every timestamp result present is validated, also when the alternative does
                    // not require one; timestampAction is then null. One failing result marks the
                    // message as expired.
                    if (timestampResults != null)
                    {
                        for (int i = 0; i < timestampResults.length; i++)
                        {
                            TimestampResult timestamp = (TimestampResult) timestampResults[i];

                            if (!timestamp.validate(timestampAction))
                            {
                                fault = initFault(actor);
                                fault.addFaultDetailString("Message has expired");
                                timestampValid = false;
                                break;
                            }
                        }                        
                    }
                    
                    if (!timestampValid)
                        continue; // try the next policy alternative
                    
                    // step 2: check if required security (UsernameToken) is available
                    boolean userNameTokenRequired = false;
                    SupportingToken supportingToken = null;
                    
                    // The first supporting token action whose token type is the username type is
                    // the one that must be matched. When none is of that type,
                    // userNameTokenRequired stays false, and the value left in supportingToken is
                    // not used.
                    if (supportingTokenActions != null && !supportingTokenActions.isEmpty())
                    { 
                        for (int i = 0; i < supportingTokenActions.size(); i++)
                        {
                            supportingToken = (SupportingToken)supportingTokenActions.get(i);
                            
                            if (supportingToken.getTokenType().equals(WSSPConstants.QN_TOKENTYPE_USERNAME)) 
                            {
                                userNameTokenRequired = true;
                                
                                DebugObjects.getHandlerDebug().debug(
                                            "WSSInboundHandler: security (username) token is required for " + supportingToken);
                                break;
                            }
                        }
                    }
                    
                    if (userNameTokenRequired)
                    {
                        boolean utFound = false; 
                        
                        // One token result validating against the chosen action is enough. The
                        // remaining results are still looped over but not validated again once
                        // utFound is true.
                        if (supportingTokenResults != null)
                        {
                            for (int i = 0; i < supportingTokenResults.length; i++)
                            {
                                SupportingTokenResult tokenResult = (SupportingTokenResult) supportingTokenResults[i];
                                if (!utFound) 
                                { 
                                    utFound = tokenResult.validate(supportingToken);
                                    
                                    if (utFound)
                                        DebugObjects.getHandlerDebug().debug(
                                                    "WSSInboundHandler: Required security (username) token found.");
                                }
                            }
                        }
                        if (!utFound) 
                        {
                            fault = initFault(actor);
                            fault.addFaultDetailString("Message has no required username token");
                            continue;
                        }
                    }
                    
                    // step 3: check if the required elements are signed
                    if (signatureActions != null && !signatureActions.isEmpty())
                    {
                        DebugObjects.getHandlerDebug().debug(
                                        "WSSInboundHandler: signature is required by the policy alternative.");
                        // Zero signature results always fails the alternative. A 2002 policy also
                        // fails when there are fewer results than signature actions. Example: 2
                        // Signature actions and 1 result give the detail "Message has no required
                        // signature; expected 2, found 1".
                        int count = (signatureResults == null)? 0 : signatureResults.length;
                        
                        if (count == 0 || (count < signatureActions.size()
                                        && policyAlternatives[pa].isPolicy2002()))
                        {
                            DebugObjects.getHandlerDebug().debug(
                                            "WSSInboundHandler: required signature NOT found.");
                            fault = initFault(actor);
                            String err = "Message has no required signature";
                            appendErrorAndFaultDetailString(policyAlternatives, pa, err,
                                            signatureActions, count, fault);
                            continue;
                        }

                        // now check what the policy requires, either integrity or signed parts
                        boolean sigFound = false;
                        
                        // One status object collects validation details across all signature
                        // actions of this alternative, and returnErrorWithDetail reads its error
                        // when a check fails.
                        ValidationStatus status = new ValidationStatus(); 
                        
                        for (int i = 0; i < signatureActions.size(); i++) 
                        { 
                            Signature signatureAction = (Signature)signatureActions.get(i);
                            
                            // 2002-style alternatives are checked as integrity assertions. All
                            // others are checked as signed parts, which also narrows the action's
                            // required parts while results are tried.
                            if (policyAlternatives[pa].isPolicy2002())
                                sigFound = validateIntegrityAssertion(
                                                signatureAction, signatureResults, msgContext, status);
                            else
                                sigFound = validateSignedParts(
                                                signatureAction, signatureResults, msgContext, status);
                            
                            // Every signature action must be satisfied; the first one that is not
                            // stops the loop and fails the alternative.
                            if (!sigFound)
                            {
                                String faultDetail = "Message has no required signature";

                                fault = returnErrorWithDetail(actor, count, faultDetail, status);
                                
                                break;
                            }
                        }
                        if (!sigFound) 
                            continue; // try the next policy alternative
                        
                        DebugObjects.getHandlerDebug().debug(
                                        "WSSInboundHandler: required signature(s) found.");
                    }
                    
                    // step 4: check if the required elements are encrypted
                    if (encryptionActions != null && !encryptionActions.isEmpty())
                    {
                        DebugObjects.getHandlerDebug().debug(
                                        "WSSInboundHandler: encryption is required by the policy alternative.");
                        // Same counting rule as for signatures: no encryption results always
                        // fails, and a 2002 policy also needs at least one result per encryption
                        // action.
                        int count = (encryptionResults == null)? 0 : encryptionResults.length;
                        
                        if (count == 0 || (count < encryptionActions.size()
                                        && policyAlternatives[pa].isPolicy2002()))
                        {
                            DebugObjects.getHandlerDebug().debug(
                                            "WSSInboundHandler: required encryption NOT found."); 
                            fault = initFault(actor);
                            String err = "Message has no required encryption";
                            appendErrorAndFaultDetailString(policyAlternatives, pa, err,
                                            encryptionActions, count, fault);
                            continue;
                        }

                        // now check what the policy requires, either confidentiality or encrypted parts
                        boolean encFound = false;
                        // A fresh status object for the encryption checks, so errors recorded
                        // during the signature step do not appear in encryption faults.
                        ValidationStatus status = new ValidationStatus();
                        
                        for (int i = 0; i < encryptionActions.size(); i++) 
                        { 
                            Encryption encryptionAction = (Encryption)encryptionActions.get(i);
                            
                            // 2002-style alternatives use the confidentiality assertion check, and
                            // all others the encrypted parts check.
                            if (policyAlternatives[pa].isPolicy2002())
                                encFound = validateConfidentialityAssertion(
                                                encryptionAction, encryptionResults, msgContext, status);
                            else
                                encFound = validateEncryptedParts(
                                                encryptionAction, encryptionResults, msgContext, status);
                       
                            if (!encFound)
                            {
                                String faultDetail = "Message has no required encryption";
                                
                                // The first encryption action that no result satisfies fails the
                                // alternative; count decides whether the status error is added to
                                // the detail.
                                fault = returnErrorWithDetail(actor, count, faultDetail, status);
                                
                                break;
                            }
                        }
                        if (!encFound) 
                            continue; // try the next policy alternative                 

                        DebugObjects.getHandlerDebug().debug(
                                        "WSSInboundHandler: required encryption(s) found.");
                    }
                    
                    /* step 5: check any transport protocol specific requirements.
                     * all the required transport binding actions have to be validated to pass 
                     * the validation.
                     */                    
                    boolean tbReqsSatisfied = false;
                    
                    // Every transport binding action must pass. Each one gets a fresh
                    // TransportBindingResult built from the message context. On the first failure,
                    // i stays below the size, which is how the check after the loop knows this
                    // alternative failed.
                    int i = 0;
                    while (i < transportBindingActions.size())
                    {
                        TransportBindingAction transportBindingAction = (TransportBindingAction)transportBindingActions.get(i);
                        
                        tbReqsSatisfied = false;
                        TransportBindingResult result = new TransportBindingResult(msgContext);
                        tbReqsSatisfied |= result.validate(transportBindingAction);
                        
                        if (!tbReqsSatisfied) 
                        {
                            DebugObjects.getHandlerDebug().debug("WSSInboundHandler: "+ result.getStatus());
                            // Unlike the other faults, the fault code's local name here is the
                            // result's status text, and that text is also the fault detail.
                            fault = new AxisFault(new QName(
                                            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", result.getStatus()),
                                            "An error was discovered processing the wsse:Security header.", actor, (Element[]) null);
                            fault.clearFaultDetails();
                            fault.addFaultDetailString(result.getStatus());
                            break;                            
                        }
                        else
                            ++i;
                    }
                    
                    // i equals the size only when every transport binding action passed; otherwise
                    // the next alternative is tried.
                    if (i < transportBindingActions.size())
                        continue; // try the next policy alternative
                    
                    // Reached only when every step passed for this alternative. Any fault left by
                    // earlier alternatives is discarded and the loop ends.
                    fault = null;
                    break;
                }
                
                // A fault still set here means that no alternative passed; the fault of the last
                // one tried is thrown.
                if (fault != null) 
                    throw fault;
            }
            
            // store the result
            Vector results = null;
            // The results vector is created on first use and then shared through the message
            // context with any handler that reads the same property.
            if ((results = (Vector) msgContext.getProperty("RECV_RESULTS")) == null)
            {
                results = new Vector();
                msgContext.setProperty("RECV_RESULTS", results);
            }

            // The stored result pairs the actor last tried with the raw engine results. Those
            // results are the objects authenticate changed, so the principal names and cleared
            // passwords are what later handlers see. When no header was found, wsResult is null
            // and that null is stored.
            ProcessingResult rResult = new ProcessingResult(actor, wsResult);
            
            // Inserting at index 0 keeps the most recently processed header first in the vector.
            results.add(0, rResult);

            DebugObjects.getHandlerDebug().debug("WSSInboundHandler: exit invoke()");
        }
        catch (AxisFault af)
        {
            // AxisFaults built above are logged and rethrown unchanged, so the generic catch below
            // does not wrap them a second time.
            DebugObjects.getHandlerDebug().debug(
                            "WSSInboundHandler: Axis fault, fault code = " + af.getFaultCode()
                                            + ", fault string = " + af.getFaultString());
            throw af;
        }
        catch (Exception ex)
        {
            // Any other exception, runtime ones included, becomes an InvalidSecurity fault without
            // an actor, with the exception message prefixed by "Server Error". The stack trace is
            // printed only when handler debugging is on.
            if (DebugObjects.getHandlerDebug().getDebug())
                ex.printStackTrace();
            AxisFault fault = new AxisFault(new QName(
                            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                            "InvalidSecurity"),
                            "An error was discovered processing the wsse:Security header.", null, (Element[]) null);
            fault.clearFaultDetails();
            fault.addFaultDetailString("Server Error: " + ex.getMessage());
            fault.setStackTrace(ex.getStackTrace());
            throw fault;
        }
        finally
        {
            // Runs on success and on every fault. The context property still points at the
            // RequestContext, now emptied.
            reqData.clear();
            reqData = null;
        }
    }

    /**
     * Adds the counts only for 2002-style policies. It is called with both signature and
     * encryption action lists. Example: a 2002 alternative with 3 required actions and 1 result
     * gives "...; expected 3, found 1". A non-2002 policy gets the bare message.
     */
    private void appendErrorAndFaultDetailString(
                    SecurityPolicyAlternative[] policyAlternatives, int pa, String errParam,
                    Vector encryptionActions, int count, AxisFault fault)
    {
        String err = errParam;
        if (policyAlternatives[pa].isPolicy2002())
            err += "; expected " + encryptionActions.size() + ", found " + count;
        fault.addFaultDetailString(err);
    }

    /**
     * The status error is added only when exactly one result of the type existed. Example: count 1
     * with status error "X" gives "Message has no required signature; possible error: X". With
     * count 2 only the base message is used.
     */
    private static AxisFault returnErrorWithDetail(String actor, 
                    int count, 
                    String faultDetailParam, 
                    ValidationStatus status)
    {
        String faultDetail = faultDetailParam;
        
        if (count == 1 && status.getError() != null)
            faultDetail += "; possible error: " + status.getError();
        
        DebugObjects.getHandlerDebug().debug("WSSInboundHandler: " + faultDetail);
        AxisFault fault = initFault(actor);
        fault.addFaultDetailString(faultDetail);
        return fault;
    }

    /**
     * Builds the common InvalidSecurity fault for the given actor and clears its details, so the
     * detail strings the caller adds are the only ones.
     */
    private static AxisFault initFault(String actor)
    {
        AxisFault fault = new AxisFault(new QName(
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                        "InvalidSecurity"),
                        "An error was discovered processing the wsse:Security header.", actor, (Element[]) null);
        fault.clearFaultDetails();
        return fault;
    }

    /**
     * Load the trust store used for signature verification.
     */
    private void loadSignatureCrypto(RequestContext reqData) throws AxisFault
    {
        // The client uses the broker JKS trust store and turns off certificate-to-user mapping. A
        // service uses its own trust store and mapping flag from the inbound request, and falls
        // back to the broker trust store when it has none.
        TrustStore ts = null;
        boolean cert2uid = true;

        if (reqData.msgContext.isClient())
        {
            cert2uid = false; // don't need to resolve the user now
            ts = BrokerTrustStore.getInstance("JKS");
        }
        else // service
        {
            ts = ((WSHttpInRequest) reqData.msgContext.getProperty("com.bradetec.net.http.HttpInRequest"))
                            .getTrustStore();
            // The per-service setting decides whether verifyTrust must map each signer to an
            // internal user.
            cert2uid = ((WSHttpInRequest) reqData.msgContext
                            .getProperty("com.bradetec.net.http.HttpInRequest")).isCertificateToUidEnabled();

            if (ts == null)
            {
                ts = BrokerTrustStore.getInstance("JKS");
            }
        }

        try
        {
            // If no trust store is found even after the fallback, sigCrypto stays null and
            // signature trust checks fault later. Errors while reading the store become an
            // InvalidSecurity fault here.
            if (ts != null)
            {
                DebugObjects.getHandlerDebug().debug(
                                "WSSInboundHandler: loading per-service trust store for trust verification");
                KeyStore trustStore = ts.getTrustStore();
                reqData.sigCrypto = new SignatureCrypto(trustStore, cert2uid);
            }
        }
        catch (Exception ex)
        {
            if (DebugObjects.getHandlerDebug().getDebug())
                ex.printStackTrace();
            AxisFault fault = new AxisFault(new QName(
                            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                            "InvalidSecurity"),
                            "An error was discovered processing the wsse:Security header.", null, (Element[]) null);
            fault.clearFaultDetails();
            fault.addFaultDetailString("Error loading the trust store for signature verification : " + ex.getMessage());
            throw fault;
        }
    }

    /**
     * Load the broker key store used for message decryption.
     */
    private void loadDecryptionCrypto(RequestContext reqData) throws AxisFault
    {
        try
        {
            // Decryption always uses the broker key store, on both the client and the server side.
            KeyStore keyStore = BrokerKeyStore.getInstance("JKS").getKeyStore();

            if (keyStore != null)
            {
                DebugObjects.getHandlerDebug().debug(
                                "WSSInboundHandler: loading the broker key store for decryption.");
            }

            // The wrapper is built even when the key store is null. The null check above only
            // controls the debug message.
            reqData.decCrypto = new DecryptionCrypto(keyStore);
        }
        catch (Exception ex)
        {
            AxisFault fault = new AxisFault(new QName(
                            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                            "InvalidSecurity"),
                            "An error was discovered processing the wsse:Security header.", null, (Element[]) null);
            fault.clearFaultDetails();
            fault.addFaultDetailString("Error loading the key store for message decryption : " + ex.getMessage());
            throw fault;
        }
    }

    /**
     * Builds a new wrapper around the broker certificate store on each call. The result is passed
     * to the engine together with decCrypto, while the trust decision itself is made later with
     * sigCrypto.
     */
    private CertCrypto loadCertCrypto() throws AxisFault
    {
        try
        {
            KeyStore keyStore = BrokerCertificateStore.getInstance().getKeyStore();

            if (keyStore != null)
            {
                DebugObjects.getHandlerDebug().debug("WSSInboundHandler: loading the broker cert store.");
            }

            return new CertCrypto(keyStore);
        }
        catch (Exception ex)
        {
            AxisFault fault = new AxisFault(new QName(
                            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                            "InvalidSecurity"),
                            "An error was discovered processing the wsse:Security header.", null, (Element[]) null);

            fault.clearFaultDetails();
            fault.addFaultDetailString("Error loading the cert store for signature processing : " + ex.getMessage());
            throw fault;
        }

    }
    
    /**
     * Use SonicWSSecurityEngine password trust manager to authentication the username token provided
     */
    private boolean authenticate(SupportingTokenResult tokenResult)
    {
        // The token's username, password, nonce and creation time are read before authentication;
        // nonce and creation time matter only for digest passwords.
        String user = tokenResult.getUsername();
        String password = tokenResult.getPassword();
        String nonce = tokenResult.getNonce();
        String createdTime = tokenResult.getCreatedTime();
        boolean isHashed = tokenResult.isPasswordDigest();

        DebugObjects.getHandlerDebug().debug(
                        "WSSInboundHandler: Authenticating user " + user + ", hashed password = "
                                        + isHashed);
        Principal authenticatedUser = null;
        
        if (isHashed)
        {
            // For digest passwords, the nonce and creation time are passed so the trust manager
            // can recompute and check the digest.
            authenticatedUser = secEngine.getPasswordTrustManager().authenticate(user,
                            password, nonce, createdTime);
        }
        else
        {
            // don't validate nonce and createdTime
            authenticatedUser = secEngine.getPasswordTrustManager().authenticate(user,
                            password);
        }

        // A null principal from the trust manager is the only sign of failure; no exception is
        // thrown here.
        if (authenticatedUser == null)
        {
            DebugObjects.getHandlerDebug().debug(
                            "WSSInboundHandler: User \"" + user + "\" authentication FAILED.");
            return false;
        }
        
        DebugObjects.getHandlerDebug().debug(
                        "WSSInboundHandler: User \"" + user + "\" authentication SUCCEEDED.");

        // now populate the authenticated user principal name back to the request data
        tokenResult.setUsername(authenticatedUser.getName());
        // The password is cleared after success so it is not carried in the results stored on the
        // message context.
        tokenResult.setPassword(null);

        return true;
    }
    
    /**
     * Validate the certificate of the signing party
     */
    private boolean verifyTrust(X509Certificate cert, SignatureCrypto sigCrypto)
                    throws AxisFault
    {
        // A missing trust store faults before any check. The trust result ok is what is returned,
        // but the user mapping runs even when ok is false. Example: an untrusted certificate with
        // mapping on and no mapped user throws "Signer not a valid user" rather than returning
        // false.
        DebugObjects.getHandlerDebug().debug(
                        "WSSInboundHandler: Verifying siigning certificate "
                                        + cert.getSubjectDN().getName());

        if (sigCrypto == null || sigCrypto.getKeyStore() == null)
        {
            AxisFault fault = new AxisFault(new QName(
                            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                            "FailedAuthentication"),
                            "The security token could not be authenticated or authorized", null, (Element[]) null);
            fault.clearFaultDetails(); 
            fault.addFaultDetailString("Signing certificate not trusted (trust store not available), subject DN = "
                                + cert.getSubjectDN().getName());
            throw fault;
        }

        // Trust is decided against the key store held by the SignatureCrypto, which is the
        // per-service store or the broker store chosen in loadSignatureCrypto.
        boolean ok = secEngine.getX509TrustManager().isTrusted(cert, sigCrypto.getKeyStore());

        DebugObjects.getHandlerDebug().debug(
                        "WSSInboundHandler: signing certificate " + (ok ? "is trusted."
                                        : "is NOT trusted."));

        // need to map the certificate to an incoming user
        Principal internalUser = null;

        // The mapping only runs on the server, and only when the service enables
        // certificate-to-user mapping; the client side always skips it.
        if (sigCrypto.m_cert2uid)
        {
            DebugObjects.getHandlerDebug().debug(
                            "WSSInboundHandler: Mapping certificate to internal user...");
            internalUser = secEngine.getDomainTrustManager().isTrusted(cert);

            DebugObjects.getHandlerDebug().debug(
                            "WSSInboundHandler: Mapped internal user " + internalUser);

            if (internalUser == null)
            {
                AxisFault fault = new AxisFault(new QName(
                                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                "FailedAuthentication"),
                                 "The security token could not be authenticated or authorized", null, (Element[]) null);
                fault.clearFaultDetails(); 
                fault.addFaultDetailString("Signer not a valid user, subject DN = "
                                    + cert.getSubjectDN().getName());
                throw fault;
            }
        }

        return ok;
    }

    /*
     * Fetch results to be passed into the validate() method.
     */
    private Object[] fetchActionResult(Vector results, int action)
    {
        // Filters engine results by class for one action constant, keeping their order. Example:
        // [TimestampResult, SignatureResult, SignatureResult] with SIGN gives an array of the two
        // signature results. With ENCR, or with any other constant, it gives null.
        if (results == null || results.isEmpty())
        {
            return null;
        }
       
        Vector temp = new Vector();
        
        for (int i = 0; i < results.size(); i++)
        {
            Object r = results.get(i);
            if (action == WSConstants.SIGN
                            && results.get(i) instanceof SignatureResult)
                temp.add(r);
            else if (action == WSConstants.TS
                            && results.get(i) instanceof TimestampResult)
                temp.add(r);
            else if (action == WSConstants.UT
                            && results.get(i) instanceof SupportingTokenResult)
                temp.add(r);
            else if (action == WSConstants.ENCR
                            && results.get(i) instanceof EncryptionResult)
                temp.add(r);
        }
        
        // Returns null instead of an empty array, so callers can use the null check alone to test
        // for presence.
        if (temp.isEmpty()) return null;
        
        Object[] resultSet = new Object[temp.size()];
        temp.copyInto(resultSet);
        return resultSet;
    }
    
    /*
     * Validate if there is at least one result item that matches the action requirements.
     * 
     * The validation information should be stored in the passed in ValidationStatus. 
     */
    private boolean validateIntegrityAssertion(Signature sig, Object[] signatureResults, MessageContext mc, ValidationStatus status)
    {
        boolean sigFound = false;
        SignatureResult result = null; 
        
        // Callers only get here after checking that at least one result exists, so the array is
        // non-null. The first result that validates ends the search, and otherwise the status
        // holds whatever the last attempt recorded.
        for (int j = 0; j < signatureResults.length; j++)
        {
            result = (SignatureResult) signatureResults[j];
            sigFound = result.validate(sig, mc, status);
            if (sigFound) break;
        }
        
        return sigFound;
    }
    
    /*
     * Validate if there is at least one result item that matches the action requirements.
     * 
     * The validation information should be stored in the passed in ValidationStatus. 
     */
    private boolean validateConfidentialityAssertion(Encryption enc, Object[] encryptionResults, MessageContext mc, ValidationStatus status)
    {
        boolean encFound = false;
        EncryptionResult result = null; 
        
        // Same first-match search as for integrity: any single encryption result that satisfies
        // the action is enough.
        for (int k = 0; k < encryptionResults.length; k++)
        {
            result = (EncryptionResult) encryptionResults[k];
            encFound = result.validate(enc, mc, status);
            if (encFound) break;
        }
        
        return encFound;
    }
    
    /*
     * Validate signature result action by action.
     */
    private boolean validateSignedParts(Signature sig, Object[] signatureResults, MessageContext mc, ValidationStatus status)
    {
        boolean sigFound = false;
        SignatureResult result = null; 
        
        for (int j = 0; j < signatureResults.length; j++)
        {
            result = (SignatureResult) signatureResults[j];
            sigFound = result.validate(sig, mc, status);
            if (sigFound) break;
            // After each failed result, the QNames recorded in the status are removed from the
            // action's required parts, so the next result only has to cover what is left. Example:
            // required Body and H, the first result fails and records Body, and the second result
            // then only needs to cover H. The removal changes the Signature action object itself.
            Vector signedParts = status.getMessageParts();
            
            if (signedParts != null && !signedParts.isEmpty())
            {
                Iterator iter = signedParts.iterator();
                
                while (iter.hasNext())
                {
                    QName part = (QName)iter.next();
                    sig.getParts().removePart(new MessagePart(part.getNamespaceURI(), part.getLocalPart()));
                }
            }

        }
        
        return sigFound;
    }
    
    /*
     * Validate encryption result action by action.
     */
    private boolean validateEncryptedParts(Encryption enc, Object[] signatureResults, MessageContext mc, ValidationStatus status)
    {
        boolean encFound = false;
        EncryptionResult result = null; 
        
        for (int j = 0; j < signatureResults.length; j++)
        {
            result = (EncryptionResult) signatureResults[j];
            encFound = result.validate(enc, mc, status);
            // Same narrowing as for signed parts. Parts recorded in the status after a failed
            // result are removed from the Encryption action before the next result is tried.
            if (encFound) break;
            Vector encryptedParts = status.getMessageParts();
            
            if (encryptedParts != null && !encryptedParts.isEmpty())
            {
                Iterator iter = encryptedParts.iterator();
                
                while (iter.hasNext())
                {
                    QName part = (QName)iter.next();
                    enc.getParts().removePart(new MessagePart(part.getNamespaceURI(), part.getLocalPart()));
                }
            }

        }
        
        return encFound;
    }    
}
