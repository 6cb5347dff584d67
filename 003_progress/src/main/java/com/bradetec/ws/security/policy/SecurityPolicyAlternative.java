/*
 * Turns a parsed security policy alternative into an ordered list of security actions for outgoing
 * messages. Callers either append ready-made actions or call buildActions, which hands the
 * top-level policy assertions to the nested ActionBuilder. The builder walks the assertions in
 * list order and fills in one shared Encryption, Signature, SupportingToken, Timestamp and
 * TransportBindingAction. It throws SecurityPolicyException for any assertion or option it does
 * not accept. Only after every assertion has been processed does it append the actions marked
 * required, in a fixed order, to the alternative's list. The builder's fields are shared across
 * all assertions, so some checks depend on what an earlier assertion already set, such as the
 * recorded binding or a required supporting token.
 */
package com.bradetec.ws.security.policy;

import com.bradetec.net.http.HttpHelper;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.action.Action;
import com.bradetec.ws.security.action.Encryption;
import com.bradetec.ws.security.action.MessagePart;
import com.bradetec.ws.security.action.Signature;
import com.bradetec.ws.security.action.SupportingToken;
import com.bradetec.ws.security.action.Timestamp;
import com.bradetec.ws.security.action.TransportBindingAction;
import com.bradetec.ws.security.policy.model.HttpsToken;
import com.bradetec.ws.security.policy.model.KeyStoreEntry;
import com.bradetec.ws.security.policy.model.RequiredElements;
import com.bradetec.ws.security.policy.model.TransportBinding;
import com.bradetec.ws.security.policy.model.TransportToken;
import com.bradetec.ws.security.policy.model.Trust10Token;
import com.bradetec.ws.security.policy.model.X509IssuerSerial;
import com.bradetec.ws.security.policy.model.X509Token;
import com.bradetec.wsp.PolicyException;
import com.bradetec.wsp.SecurityPolicyException;
import com.bradetec.wsp.WSPUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.ws.security.policy.Constants;
import org.apache.ws.security.policy.model.AlgorithmSuite;
import org.apache.ws.security.policy.model.AsymmetricBinding;
import org.apache.ws.security.policy.model.Binding;
import org.apache.ws.security.policy.model.Header;
import org.apache.ws.security.policy.model.Layout;
import org.apache.ws.security.policy.model.PolicyEngineData;
import org.apache.ws.security.policy.model.RootPolicyEngineData;
import org.apache.ws.security.policy.model.SignedEncryptedElements;
import org.apache.ws.security.policy.model.SignedEncryptedParts;
import org.apache.ws.security.policy.model.SymmetricAsymmetricBindingBase;
import org.apache.ws.security.policy.model.SymmetricBinding;
import org.apache.ws.security.policy.model.Token;
import org.apache.ws.security.policy.model.UsernameToken;
import org.apache.ws.security.policy.model.Wss10;
import org.apache.ws.security.policy.model.Wss11;

public class SecurityPolicyAlternative
{
    /**
     * Ordered list of Action objects that getActions returns; entries are only ever appended,
     * never removed or reordered.
     */
    private ArrayList m_actions = new ArrayList(); // List of actions.
    /**
     * Starts true and becomes false once buildActions has been called, even if that call later
     * throws.
     */
    private boolean m_secPolicy2002 = true;
    
    public boolean isPolicy2002() { return m_secPolicy2002; }
    
    
    /**
     * Appends the action produced by the assertion's getAction, at the end of the list.
     */
    public void addAction(Assertion assertion) { m_actions.add(assertion.getAction()); }
    public void addAction(Action action) { m_actions.add(action); }
    
    
    /**
     * Returns a new Action[] sized to the list; toArray fills that array in list order, so an
     * empty alternative yields a zero-length array.
     */
    public Action[] getActions() 
    { 
        Action[] actions = new Action[m_actions.size()];
        actions = (Action[]) m_actions.toArray(actions);
        return actions; 
    }
    
//
//  An alternative holds the list of actions that must be performed in order to return
//  XML with the proper security configuration.
//
//  An alternative begins empty.  Actions are either added as already created (during 
//  policy parsing) or created as the sub-policy assertions are processed.  
//
    public void addActions(ArrayList actions)   { m_actions.addAll(actions); }    
    /**
     * Appends each element in array order; a null array fails with a NullPointerException on the
     * length read.
     */
    public void addActions(Action[] actions)   
    {
        for ( int i = 0; i < actions.length; i++)
        {
            m_actions.add( actions[i]);
        }
    }
    
    
    /**
     * Creates a fresh ActionBuilder for every call, so no binding or flag state carries over from
     * an earlier build; the resulting actions are appended after whatever the list already holds.
     */
    public void buildActions(RootPolicyEngineData rootPed) throws PolicyException
    {
        // Set before building, so the alternative reports isPolicy2002 as false even when the
        // build fails.
        m_secPolicy2002 = false;
        try
        {
            ActionBuilder actionBuilder = new ActionBuilder();
            actionBuilder.build( rootPed, m_actions);
        }
        catch(PolicyException policyException)
        {
            // Only PolicyException is logged here; the UnsupportedOperationException thrown for
            // endorsing supporting tokens passes through without this debug line.
            DebugObjects.getPolicyDebug().debug("Exception encountered processing the Policy: " + policyException.getMessage() );
            throw policyException;
        }
        
    }
    
    
    /**
     * Holds one of each configurable action while the top-level assertions are processed, then
     * decides which of them go into the list and in what order; build expects init to have run
     * since the last clear.
     */
    private static class ActionBuilder
    {

        /**
         * Shared by the binding, parts, Wss and Trust10 handlers; addRequiredActions adds it only
         * if something marked it required or asked for the signature to be encrypted.
         */
        private Encryption m_encryption;
        private Signature m_signature;
        private SupportingToken m_supportingToken;
        private Timestamp m_timestamp;        
        private TransportBindingAction m_transport;
        /**
         * Binding processed so far; when it is non-null, a second binding is rejected, and a
         * supporting token is accepted only if this is a TransportBinding.
         */
        private Binding m_binding = null;
        /**
         * Set when a symmetric or asymmetric binding's protection order is EncryptBeforeSigning;
         * it moves the encryption action ahead of the signature in addRequiredActions.
         */
        private boolean m_encryptBeforeSigning = false;
        /**
         * Set by signature protection; it makes addRequiredActions encrypt the XML-DSig Signature
         * element.
         */
        private boolean m_encryptSignature = false;        

        
        
        ActionBuilder()
        {
            init();    
        }
        

        /**
         * Resets every field and then replaces the five actions with fresh, not-yet-required
         * instances, so nothing from a previous build stays in them.
         */
        private void init()
        {
            clear();
            // All actions use the 2005 WS-Security version.
            m_encryption = new Encryption( WSPUtils.SP_2005);
            m_signature = new Signature( WSPUtils.SP_2005); 
            m_supportingToken = new SupportingToken( WSPUtils.SP_2005);            
            m_timestamp = new Timestamp( WSPUtils.SP_2005);             
            m_transport = new TransportBindingAction( WSPUtils.SP_2005);
        }
        
        
        /**
         * Leaves all action references null; after build calls this, the builder cannot build
         * again until init runs.
         */
        private void clear()
        {
            m_encryption = null;
            m_signature = null;
            m_supportingToken = null;
            m_timestamp = null;
            m_transport = null;
            m_binding = null;            
            m_encryptBeforeSigning = false;
            m_encryptSignature = false;            
        }
        
        
        /**
         * Each top-level assertion is dispatched by its runtime type; an assertion with no
         * matching branch ends the whole build with an exception, and in that case nothing is
         * added to actionList.
         */
        void build( RootPolicyEngineData rootPed, ArrayList actionList) throws PolicyException
        {
            List peds = rootPed.getTopLevelPEDs(); 
            
            for( Iterator itor = peds.iterator(); itor.hasNext(); )
            {
                PolicyEngineData ped = (PolicyEngineData) itor.next();
                
                DebugObjects.getPolicyDebug().debug("SecurityPolicyAlternative about to process " + ped);
                
                // The casts select the most specific processBinding overload, each of which first
                // runs the shared Binding checks before its own handling.
                if ( ped instanceof AsymmetricBinding)
                {
                    processBinding( (AsymmetricBinding) ped);
                }
                else if ( ped instanceof SymmetricBinding)
                {
                    processBinding( (SymmetricBinding) ped);                    
                }
                else if ( ped instanceof TransportBinding)
                {
                    processBinding( (TransportBinding) ped);                                        
                }                
                else if ( ped instanceof SignedEncryptedParts)
                {
                    processSignedEncryptedParts( (SignedEncryptedParts) ped);
                }
                else if ( ped instanceof SignedEncryptedElements)
                {
                    processSignedEncryptedElements( (SignedEncryptedElements) ped);                    
                }
                else if ( ped instanceof RequiredElements)
                {
                    processRequiredElements( (RequiredElements) ped);                                        
                }
                else if ( ped instanceof org.apache.ws.security.policy.model.SupportingToken)
                {
                    processSupportingToken( (org.apache.ws.security.policy.model.SupportingToken) ped);                                        
                }                
                else if ( ped instanceof Wss11)
                {
                    processWss11( (Wss11) ped);                                        
                }                                
                else if ( ped instanceof Wss10)
                {
                    processWss10( (Wss10) ped);
                }
                else if ( ped instanceof Trust10Token)
                {
                    processTrust10( (Trust10Token) ped);
                }
                else
                {
                    throw new SecurityPolicyException( ped + " not supported as top level Assertion.");                    
                }                                                            
            }
    
            // Actions are appended only after every assertion has passed, then the builder is
            // cleared.
            addRequiredActions( actionList);
            clear();
        }
        
        
        /**
         * Accepts only a signed supporting token that carries exactly one UsernameToken and no
         * algorithm suite, signed or encrypted parts, or elements; every other type is rejected,
         * and the secure conversation flag only changes which exception and message are used.
         */
        private void processSupportingToken( org.apache.ws.security.policy.model.SupportingToken supportingToken) throws SecurityPolicyException
        {
            // Covers a supporting token seen after an asymmetric or symmetric binding; the reverse
            // order is caught in the symmetric/asymmetric binding handler through
            // m_supportingToken.isRequired.
            if ( (m_binding != null) && ( !( m_binding instanceof TransportBinding)) )
            {
                throw new SecurityPolicyException( "Binding assertion is incompatible with supporting token assertion.");
            }
            
            int type = supportingToken.getType();
            // 3 is the signed supporting token type
            if ( type == Constants.SUPPORTING_TOKEN_SIGNED)
            {
                // All five optional parts must be absent; for example, a signed supporting token
                // with SignedParts fails with the not-yet-supported message even if its token is a
                // UsernameToken.
                if ( ( supportingToken.getAlgorithmSuite() == null) &&
                        ( supportingToken.getEncryptedElements() == null) &&
                        ( supportingToken.getEncryptedParts() == null) &&                        
                        ( supportingToken.getSignedElements() == null) && 
                        ( supportingToken.getSignedParts() == null))
                {
                    List tokenList = supportingToken.getToken();
                    // A null or empty token list is treated the same way, as a missing token.
                    if ( (tokenList != null) && (!tokenList.isEmpty()) )
                    {
                        if ( tokenList.size() > 1)
                        {
                            throw new SecurityPolicyException("Multiple tokens specified but not supported in SupportingToken assertion.");
                        }
                        Token token = (Token) tokenList.get(0);
                        if ( token instanceof UsernameToken)
                        {
                            m_supportingToken.setUsernameToken( (UsernameToken) token);
                            m_supportingToken.setTokenType( WSSPConstants.QN_TOKENTYPE_USERNAME);
                            // Marking it required both puts the supporting token into the action
                            // list and makes any later symmetric or asymmetric binding fail.
                            m_supportingToken.setRequired();
                        }
                        else
                        {
                            throw new SecurityPolicyException( "Invalid token type " + token.getClass().getName());
                        }
                    }
                    else
                    {
                        throw new SecurityPolicyException( "No token specified in SupportingToken assertion.");
                    }
                }
                else
                {
                    throw new SecurityPolicyException( "Policy contains SignedSupportingToken assertion that is not yet supported. The only assertion currently supported is UsernameToken.");
                }
            }
            else if(HttpHelper.ENABLE_SECURE_CONVERSATION)
            {
                // 2 is the endorsing supporting token type
                if ( type == Constants.SUPPORTING_TOKEN_ENDORSING)
                {
                    // Unchecked, so it is not declared by this method and is not logged by
                    // buildActions.
                    throw new UnsupportedOperationException("EndorsingSupportingToken not yet supported.");
                }
                else
                {
                    throw new SecurityPolicyException("Unsupported SupportingToken type. Only SignedSupportingToken and EndorsingSupportingToken are supported.");
                }
            }
            else
                throw new SecurityPolicyException("Unsupported SupportingToken type. Only SignedSupportingToken is supported.");
                
                    
        }

        
        /**
         * Order matters: validateBinding must see m_binding before it is set, or every binding
         * would clash with itself. Both populate steps change the shared actions before the layout
         * check, so a rejected layout aborts the build anyway.
         */
        private void processBinding( Binding binding) throws SecurityPolicyException
        {          
            validateBinding( binding);
            populateSignature( binding);
            populateTimeStamp( binding);
            validateLayout( binding);
            
            m_binding = binding;
        }
         
        
        private void populateSignature( Binding binding) throws SecurityPolicyException
        {
            // The suite supplies the digest, canonicalization, encryption and key wrap algorithms
            // for every binding type; only the signature algorithm depends on whether the binding
            // is symmetric or asymmetric.
            AlgorithmSuite algoSuite = binding.getAlgorithmSuite();
            // Only the SHA-1 digest URI is accepted; its text is compared.
            if ( !"http://www.w3.org/2000/09/xmldsig#sha1".equals( algoSuite.getDigest()))
            {
                throw new SecurityPolicyException("Unsupported AlgorithmSuite: " + algoSuite.getDigest());
            }

            // Determine token signature configurtion (symmetric or asymetric)
            if ( binding instanceof SymmetricBinding)
            {
                m_signature.setAlgSignature( algoSuite.getSymmetricSignature());
            }
            else if ( binding instanceof AsymmetricBinding)
            {
                m_signature.setAlgSignature( algoSuite.getAsymmetricSignature());                
            }
            else if ( binding instanceof TransportBinding)
            {
                // The transport keeps its own algorithm suite.
                m_transport.setAlgorithmSuite( algoSuite);
            }
            
            // Set for all three binding kinds, including the transport binding, which gets no
            // signature algorithm above.
            m_signature.setAlgCanonicalization( algoSuite.getInclusiveC14n());
            m_signature.setAlgDigest( algoSuite.getDigest());

            m_encryption.setAlgEncryption( algoSuite.getEncryption());
            m_encryption.setKeyEncryptionAlgorithm( algoSuite.getAsymmetricKeyWrap());
        }


        /**
         * Only the exact text Lax is accepted; because the literal is on the left, a null layout
         * value leads to the exception with null in its message rather than to a
         * NullPointerException.
         */
        private void validateLayout( Binding binding) throws SecurityPolicyException
        {
            Layout layout = binding.getLayout();
            if ( !"Lax".equals( layout.getValue()))
            {
                throw new SecurityPolicyException("Unsupported Layout specified " + layout.getValue() + ".");    
            }            
        }

        private void validateBinding( Binding binding) throws SecurityPolicyException
        {
            // Only one binding is allowed per policy alternative.
            if ( m_binding != null)
            {
                // The message names both classes, for example a SymmetricBinding encountered where
                // an AsymmetricBinding was already recorded.
                throw new SecurityPolicyException( binding.getClass().getName() 
                        + " encountered in a policy alternative that already includes a " 
                        + m_binding.getClass().getName() + ".");
            }
            
        }        


        /**
         * Any binding that includes a timestamp requires the Timestamp action, but only an
         * asymmetric binding also signs it and so forces a signature.
         */
        private void populateTimeStamp( Binding binding)
        {
            if ( binding.isIncludeTimestamp())
            {                
                m_timestamp.setRequired();
                m_timestamp.requireTimestamp();
                
                if ( binding instanceof AsymmetricBinding)
                {
                    m_signature.setRequired();
                    // Signs the Timestamp element in the WS-Security utility namespace.
                    m_signature.addPart( new MessagePart( "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Timestamp"));
                }
            }            
        }
        
        
        /**
         * Runs the shared Binding steps first, so a duplicate binding, an unsupported digest or a
         * non-Lax layout fails before the flags below are set.
         */
        private void processBinding( SymmetricAsymmetricBindingBase binding) throws SecurityPolicyException
        {
            processBinding( (Binding) binding);

            if (m_supportingToken.isRequired())
            {
                throw new SecurityPolicyException( "Binding assertion is incompatible with supporting token assertion");
            }

            // Any other protection order leaves the default of signing before encrypting.
            if ( binding.getProtectionOrder().equals("EncryptBeforeSigning"))
            {
                m_encryptBeforeSigning = true;
            }
            
            if ( binding.isSignatureProtection())
            {
                m_encryptSignature = true;
            }
            
            if ( binding.isTokenProtection())
            {
                // Adds the signing token as a signature part without marking the signature
                // required.
                m_signature.addPart( new MessagePart( WSSPConstants.QN_SIGNING_TOKEN));
            }

        	// Entire Header and Body Signatures assertion
            if ( binding.isEntireHeaderAndBodySignatures())
            {
                m_signature.setEntireHeaderAndBodySignatures(true);
            }
        }
        
        
        // Only X509 initiator and recipient tokens are supported.
        private void processBinding( AsymmetricBinding as) throws SecurityPolicyException
        {
            
            // The cast selects the shared symmetric/asymmetric overload; without it this call
            // would resolve to this same method and recurse.
            processBinding((SymmetricAsymmetricBindingBase)as);
            Token token = as.getInitiatorToken().getInitiatorToken();
            // Initiator and recipient tokens write to the same signature and encryption fields, so
            // a setting given by the recipient token, processed second, replaces one given by the
            // initiator.
            processToken( token, true);
            
            m_signature.setInitiatorToken(as.getInitiatorToken());
            m_encryption.setInitiatorToken(as.getInitiatorToken());
            
            token = as.getRecipientToken().getRecipientToken();
            processToken( token, false);

            m_signature.setRecipientToken(as.getRecipientToken());
            m_encryption.setRecipientToken(as.getRecipientToken());
        }
 
        
        private void processBinding( SymmetricBinding sb) throws SecurityPolicyException
        {
        	// Runs the shared checks first, then requires the secure conversation flag and a
        	// protection token.
        	processBinding((SymmetricAsymmetricBindingBase)sb);
        	if(HttpHelper.ENABLE_SECURE_CONVERSATION)
        	{
                if ( sb.getProtectionToken() != null)
                {
                    m_signature.setProtectionToken( sb.getProtectionToken());
                    m_encryption.setProtectionToken( sb.getProtectionToken());
                }
                else
                {
                    throw new SecurityPolicyException("Only ProtectionToken use is supported for SymmetricBinding assertions");
                }
        	}
            else // SecureConversation availability check    
            {
                // This branch only runs when the flag is false, so the conditional adds nothing
                // and the message reads SymmetricBinding not supported.
                throw new SecurityPolicyException("SymmetricBinding not supported" + 
                        (HttpHelper.ENABLE_SECURE_CONVERSATION ? "outside of a SecureConversation" : "") + ".");                    
            }
        }

        
        private void processBinding( TransportBinding  tb) throws SecurityPolicyException
        {
            // Records this binding in m_binding before the nested supporting token is processed,
            // which lets that token pass the transport-binding check.
            processBinding( (Binding) tb); 
            m_transport.setRequired();
            m_transport.setTokenType( WSSPConstants.QN_TRANSPORT_BINDING);
            
            if ( tb.getSupportingToken() != null)
            {
                processSupportingToken( tb.getSupportingToken());                
            }
            
            Token transportToken = tb.getTransportToken();
            // Only a TransportToken is kept; any other token type, or none, leaves the transport
            // action without one, and instanceof already rules out null.
            if (( transportToken != null) && (transportToken instanceof TransportToken))
            {
                m_transport.setTransportToken((TransportToken) transportToken);
                
                // keep the https token, if there is one
                Token httpsToken = ((TransportToken) transportToken).getTransportToken();
                if (( httpsToken != null) && (httpsToken instanceof HttpsToken))
                {
                m_transport.setHttpsToken((HttpsToken)httpsToken);
                }
            }            
        }
        
         
        /**
         * Checks run in a set order: the IncludeToken value, the token version, the reference
         * model, and then the per-message overrides copied into the actions.
         */
        private void processToken( Token token, boolean initiator) throws SecurityPolicyException
        {
            if ( ( token instanceof X509Token)==true)
            {
                X509Token x509Token = retrieveX509Token( initiator, token);
                validateVersionAndType( initiator, x509Token);
                validateData( initiator, x509Token);
                populateSignatureEncryption(  initiator,  x509Token);
            }
            else
            {
                throw new SecurityPolicyException("Unsupported " + (initiator ? "Initiator" : "Recipient") + "Token type: " + token.getClass().getName() + ". Only X509Token is supported.");
            }    
        }
        
        
        /**
         * A key store entry configures the signing key alias and password, an issuer serial
         * configures the encryption key reference, and a token with neither changes nothing;
         * giving both is rejected.
         */
        private void populateSignatureEncryption( boolean initiator, X509Token x509Token) throws SecurityPolicyException
        {
            KeyStoreEntry keyStoreEntry = x509Token.getKeyStoreEntry();
            X509IssuerSerial issuerSerial = x509Token.getX509IssuerSerial();
            if ( ( keyStoreEntry != null) && (issuerSerial != null))
            {
                throw new SecurityPolicyException("Invalid use of multiple per-mesage override assertions in " + (initiator ? "Initiator" : "Recipient") + "Token.");
            }
            
            if ( keyStoreEntry != null)
            {
                m_signature.setX509TokenAlias( keyStoreEntry.getAlias());
                m_signature.setX509TokenPrivateKeyPassword( keyStoreEntry.getPrivateKeyPassword());
            }
            if ( issuerSerial != null)
            {
                m_encryption.setX509TokenRefIssuer( issuerSerial.getX509IssuerName());
                m_encryption.setX509TokenRefSerialNumber( issuerSerial.getX509SerialNumber());
            }
        }
        
        
        /**
         * Allows either key identifier or issuer serial referencing, or neither, but not both
         * together; embedded and thumbprint references are always rejected.
         */
        private void validateData( boolean initiator, X509Token x509Token) throws SecurityPolicyException
        {
            if ( (x509Token.isRequireEmbeddedTokenReference() ==true) || (x509Token.isRequireThumbprintReference() == true))
            {
                throw new SecurityPolicyException( "Unsupported token reference model required by " 
                        + (initiator ? "Initiator" : "Recipient") + "Token. Only RequireKeyIdentierReference and RequireIssuerSerialReference are supported.");
            }
            if ( x509Token.isRequireKeyIdentifierReference() && x509Token.isRequireIssuerSerialReference())
            {
                throw new SecurityPolicyException( "Invalid specification of multiple token reference models in " 
                         + (initiator ? "Initiator" : "Recipient") + "Token.");
            }            
        }
        



        /**
         * A token that gives no version and type is accepted; otherwise the text must match
         * WssX509V3Token10 exactly.
         */
        private void validateVersionAndType( boolean initiator, X509Token x509Token) throws SecurityPolicyException
        {
            if ( x509Token.getTokenVersionAndType() != null)
            {
              if (!x509Token.getTokenVersionAndType().equals("WssX509V3Token10"))
                {

                    throw new SecurityPolicyException( "Unsupported " + (initiator ? "Initiator" : "Recipient") + "Token X509Token version: " 
                            + x509Token.getTokenVersionAndType() + ". Only " +  "WssX509V3Token10" + " is supported.");              
                }
            }
        }
        

        private X509Token retrieveX509Token(boolean initiator, Token token) throws SecurityPolicyException
        {
            // The cast cannot fail because processToken checked the type first; only the
            // IncludeToken Once value is rejected, so any other value, or none, passes.
            X509Token x509Token = (X509Token) token;
            if ( "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy/IncludeToken/Once".equals( x509Token.getInclusion()))
            {
                throw new SecurityPolicyException("Unsupported  " + (initiator ? "Initiator" : "Recipient") + "Token IncludeToken value" +
                        "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy/IncludeToken/Once" + ".");
            }
            return x509Token;
        }


        /**
         * Builds the part list in order: an empty body part if Body is set, then one part per
         * header, then the whole-body default for an empty EncryptedParts.
         */
        private void processSignedEncryptedParts( SignedEncryptedParts sep) throws SecurityPolicyException
        {            
            ArrayList parts = new ArrayList();

            if ( sep.isBody())
            {                
                // an empty message part mean the entire BODY.
                parts.add( new MessagePart());
            }

            List headers = retrieveHeaders( parts, sep);
            populateSignatureAndEncryption( headers, parts, sep);                
        }




        /**
         * Adds a namespace and name part for each header and returns the header list so the caller
         * can tell whether it was empty; headers are accepted only in SignedParts, so
         * EncryptedParts can only ever cover the body.
         */
        private List retrieveHeaders(ArrayList parts, SignedEncryptedParts sep) throws SecurityPolicyException
        {
            List headers = sep.getHeaders();            
            if (!headers.isEmpty())
            {
                if (!sep.isSignedParts())
                {
                    throw new SecurityPolicyException( "Encrypting headers requires unsupported WSS 1.1 Encrypted Headers.");
                }
                
                // get namespace, localname out of the headers.
                for ( Iterator itor = headers.iterator(); itor.hasNext(); )
                {
                    Header header = (Header) itor.next();                                    
                    if ( (header.getName() == null) || (header.getName().length() == 0))
                    {
                        // This loop is reached only for SignedParts, so the message prefix is
                        // always Signed.
                        throw new SecurityPolicyException( (sep.isSignedParts() ? "Signed" : "Encrypted")
                                                           + "Parts optional ommission of Header Name attribute is not supported.");
                    }
                    
                    parts.add( new MessagePart( header.getNamespace(), header.getName()));
                }
            }
            
            return headers;
        }




        /**
         * For example, an EncryptedParts with neither Body nor Header gets one empty part, which
         * encrypts the body, while an empty SignedParts is rejected; the parts then go to the
         * signature or the encryption, which is also marked required.
         */
        private void 
            populateSignatureAndEncryption( List headers, ArrayList parts, SignedEncryptedParts sep) throws SecurityPolicyException
        {
            if ( !sep.isBody() && headers.isEmpty())
            {
                if ( sep.isSignedParts())
                {
                    throw new SecurityPolicyException( "Empty SignedParts assertion is not supported.");
                }
                else
                {
                    // an empty message part means the entire BODY.
                    parts.add( new MessagePart());
                }
            }
            
            if ( sep.isSignedParts())
            {
                m_signature.setRequired();
                m_signature.addParts( parts);
            }
            else
            {
                m_encryption.setRequired();
                m_encryption.addParts( parts);
            }
        }
        

        // The SignedElements and EncryptedElements assertions are not supported.
        private void processSignedEncryptedElements( SignedEncryptedElements see) throws SecurityPolicyException
        {                
            // The message says whether the rejected assertion was SignedElements or
            // EncryptedElements.
            throw new SecurityPolicyException( (see.isSignedElements() ? "Signed" : "Encrypted") 
                                                + "Elements assertion not supported.");
        }
        

        // The RequiredElements assertion is not supported.
        private void processRequiredElements( RequiredElements see) throws SecurityPolicyException
        {                
            throw new SecurityPolicyException( "RequiredElements assertion not supported.");
        }
        
        
        private void processWss10( Wss10 wss10) throws SecurityPolicyException
        {
          // References to embedded tokens and external URIs are not supported.
          if ( wss10.isMustSupportRefEmbeddedToken() || wss10.isMustSupportRefExternalURI())
          {
              // The message lists each unsupported option that is set, so an assertion with both
              // gives both names, each followed by a space.
              throw new SecurityPolicyException( "Unsupported Wss10 assertion(s) " +
                          (wss10.isMustSupportRefEmbeddedToken() ? "MustSupportRefEmbeddedToken " : "") +
                          (wss10.isMustSupportRefExternalURI() ? "MustSupportRefExternalURI " : "" ));
          }
          
          // KeyIdentifier and IssuerSerial references are passed on to the signature and encryption actions.
          if ( wss10.isMustSupportRefKeyIdentifier())
          {
              m_signature.setMustSupportRefKeyIdentifier(true);
              m_encryption.setMustSupportRefKeyIdentifier(true);
          }
          if ( wss10.isMustSupportRefIssuerSerial())
          {
              m_signature.setMustSupportRefIssuerSerial(true);
              m_encryption.setMustSupportRefIssuerSerial(true);
          }                               
        }


        // MustSupportRefThumbprint, MustSupportRefEncryptedKey and RequireSignatureConfirmation
        // are not supported; the rest is handled as Wss10.
        private void processWss11( Wss11 wss11) throws SecurityPolicyException
        {
            {
                // These checks run before the Wss10 checks on the same object, so a Wss11 has to
                // pass both.
                if ( wss11.isMustSupportRefThumbprint() || wss11.isMustSupportRefEncryptedKey() 
                        || wss11.isRequireSignatureConfirmation())
                {
                    throw new SecurityPolicyException( "Unsupported Wss11 assertion(s) " +
                        (wss11.isMustSupportRefThumbprint() ? "MustSupportRefThumbprint " : "") +
                        (wss11.isMustSupportRefEncryptedKey() ? "MustSupportRefEncryptedKey " : "" ) +
                        (wss11.isRequireSignatureConfirmation() ? "MustRequireSignatureConfirmation " : ""));
                }
            }    
            
            // Possible because Wss11 is a Wss10; the key identifier and issuer serial flags are
            // passed on from here.
            processWss10( wss11);
        }       
        
        
        // RequireClientEntropy and RequireServerEntropy are passed on to the signature and
        // encryption actions. MustSupportClientChallenge, MustSupportServerChallenge and
        // MustSupportIssuedTokens are not supported.
        private void processTrust10( Trust10Token trust10) throws SecurityPolicyException
        {
            // The entropy flags are set before the challenge checks, but an exception below aborts
            // the build, so they only take effect when no unsupported option is set.
            if (trust10.getRequireClientEntropy())
            {
            m_signature.setRequireClientEntropy( true);
            m_encryption.setRequireClientEntropy( true);
            }

            if (trust10.getRequireServerEntropy())
            {
            m_signature.setRequireServerEntropy( true);
            m_encryption.setRequireServerEntropy( true);
            }
            
            
            if (trust10.getMustSupportClientChallenge())
            {
                throw new SecurityPolicyException("/sp:Trust10/wsp:Policy/sp:MustSupportClientChallenge is not supported by SonicMQ in either direction. ");
            }

            if (trust10.getMustSupportServerChallenge())
            {
                throw createSecurityPolicyException();
            }
            
            // Uses the same exception as the server challenge case, so its message names
            // MustSupportServerChallenge.
            if (trust10.getMustSupportIssuedTokens())
            {
                throw createSecurityPolicyException();
            }
        }




        private SecurityPolicyException createSecurityPolicyException()
        {
            return new SecurityPolicyException("/sp:Trust10/wsp:Policy/sp:MustSupportServerChallenge is not supported by SonicMQ in either direction. ");
        }
        
        /**
         * Fixed order: timestamp, supporting token, encryption when encrypting before signing,
         * signature, signature encryption, any remaining encryption, and transport last. For
         * example, EncryptBeforeSigning with signature protection gives encryption, signature, and
         * then a copy of the encryption that covers the Signature element.
         */
        private void addRequiredActions(ArrayList actions)
        {
            if ( m_timestamp.isRequired())
            {
                actions.add( m_timestamp);
            }
            if ( m_supportingToken.isRequired())
            {
                actions.add( m_supportingToken);
            }
            // With encrypt-before-signing the encryption comes before the signature; otherwise it
            // is added further down, after the signature.
            if ( m_encryptBeforeSigning && m_encryption.isRequired())
            {
                // put the encrpytion action on the stack
                actions.add( m_encryption);
            }


            if ( m_signature.isRequired())
            {
                actions.add( m_signature);
            
                if ( m_encryptSignature)
                {
                    if (m_encryptBeforeSigning)
                    {
                        // Encrypt the signature with a new encryption action primed with
                        // the existing encryption configuration.
                        Encryption encryptSignature = new Encryption( m_encryption);
                        // The copy carries the existing encryption settings and adds only the
                        // XML-DSig Signature element, so the first encryption stays as it was.
                        encryptSignature.addPart( new MessagePart( "http://www.w3.org/2000/09/xmldsig#", "Signature", true));
                        actions.add( encryptSignature);
                    }
                    else
                    {
                        // Here m_encrpytion is available and primed with configuration data.
                        // So we just need to add the signature part and require encryption.
                        m_encryption.addPart( new MessagePart( "http://www.w3.org/2000/09/xmldsig#", "Signature", true));
                        // Marking it required here makes the check below add it after the
                        // signature, so with the default sign-then-encrypt order the signature
                        // ends up inside the encrypted content.
                        m_encryption.setRequired();
                    }
                }
            }
            
            // At this point if we need encryption (and it wasn't added to the action list because encryptBeforeSigning) then
            // add it.
            if ( m_encryption.isRequired() && !actions.contains( m_encryption))
            {
                actions.add( m_encryption);                            
            }
            
            // The transport binding action goes at the end of the list.
            if ( m_transport.isRequired())
            {
                actions.add( m_transport);                
            }                                            
        }
        
    }//END INNER CLASS
    


}//END CLASS
