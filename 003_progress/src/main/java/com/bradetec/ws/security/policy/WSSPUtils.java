package com.bradetec.ws.security.policy;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.action.Encryption;
import com.bradetec.ws.security.action.EncryptionSignatureBase;
import com.bradetec.ws.security.action.Signature;
import com.bradetec.ws.security.processingresult.EncryptionSignatureResult;
import com.bradetec.ws.security.processingresult.SignatureResult;
import com.bradetec.wsp.PolicyException;
import com.bradetec.wsp.SecurityPolicyException;
import com.bradetec.wsp.WSPUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.axis.MessageContext;
import org.apache.ws.policy.Policy;
import org.apache.ws.security.policy.model.PolicyEngineData;
import org.apache.ws.security.policy.model.RootPolicyEngineData;
import org.apache.ws.security.policy.model.X509Token;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.x2002.x12.secext.ChallengeOrIntegrity;
import org.xmlsoap.schemas.ws.x2002.x12.secext.Confidentiality;
import org.xmlsoap.schemas.ws.x2002.x12.secext.ConfidentialityDocument;
import org.xmlsoap.schemas.ws.x2002.x12.secext.IntegrityDocument;
import org.xmlsoap.schemas.ws.x2002.x12.secext.MessageAgeDocument;
import org.xmlsoap.schemas.ws.x2002.x12.secext.MessageAgeType;
import org.xmlsoap.schemas.ws.x2002.x12.secext.SecurityHeaderDocument;
import org.xmlsoap.schemas.ws.x2002.x12.secext.SecurityTokenDocument;
import org.xmlsoap.schemas.ws.x2002.x12.secext.VisibilityDocument;
import org.xmlsoap.schemas.ws.x2004.x09.policy.OperatorContentType;
import org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyDocument;

/**
 * Utility methods for working with WSSP policies and assertions.
 * 
 */
public class WSSPUtils
{
    /**
     * Performs match function used by WSSP assertions <AllowClaims> and
     * <RequireClaims>
     * 
     * @param matchType Matching Type (exact,prefix,regexp)
     * @param pattern Match Pattern
     * @param value Value to be matched
     * @return true if match is successful
     */
    public static boolean match(QName matchType, String pattern, String value)
    {
        // Regexp mode requires the whole value to match, not a substring. Example: pattern "ab"
        // does not match "abc". The pattern is compiled on every call, and a malformed pattern
        // throws PatternSyntaxException.
        if (matchType.equals(WSSPConstants.QN_MATCHTYPE_REGEXP))
        {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(value);
            return m.matches();
        }
        else if (matchType.equals(WSSPConstants.QN_MATCHTYPE_PREFIX))
        {
            // An empty prefix pattern matches every value. Example: pattern "CN=" matches
            // "CN=alice".
            return value.startsWith(pattern);
        }
        else if (matchType.equals(WSSPConstants.QN_MATCHTYPE_EXACT))
        {
            return value.equals(pattern);
        }
        else
        {
            // matchType must be one of the three constants. A null matchType throws
            // NullPointerException before this point.
            throw new IllegalArgumentException("Invalid match type: " + matchType);
        }
    }

    /**
     * Returns an array of <Integrity> assertions in the policy. Will return
     * null for non-singleton policies.
     * 
     * @param pdoc Policy Document
     * @return Array of <Integrity> assertions in the policy.
     */
    public static IntegrityDocument[] getIntegrityAssertions(PolicyDocument pdoc)
    {
        IntegrityDocument[] integrityAssertions = null;

        // Non-singleton policies give null, not an empty array. Callers must distinguish that from
        // a policy with no such assertions.
        if (WSPUtils.isSingleton(pdoc))
        {
            integrityAssertions = (IntegrityDocument[]) WSPUtils.getAssertions(WSPUtils
                    .getSingletonAll(pdoc), IntegrityDocument.type.getName());
        }

        return integrityAssertions;
    }

    /**
     * Returns an array of <Confidentiality> assertions in the policy. Will
     * return null for non-singleton policies.
     * 
     * @param pdoc Policy Document
     * @return Array of <Confidentiality> assertions in the policy.
     */
    public static ConfidentialityDocument[] getConfidentialityAssertions(PolicyDocument pdoc)
    {
        ConfidentialityDocument[] confidentialityAssertions = null;
        if (WSPUtils.isSingleton(pdoc))
        {
            confidentialityAssertions = (ConfidentialityDocument[]) WSPUtils.getAssertions(WSPUtils
                    .getSingletonAll(pdoc), ConfidentialityDocument.type
                    .getName());
        }
        return confidentialityAssertions;

    }

    /**
     * Returns an array of <Visibility> assertions in the policy. Will return
     * null for non-singleton policies.
     * 
     * @param pdoc Policy Document
     * @return Array of <Visibility> assertions in the policy.
     */
    public static VisibilityDocument[] getVisibilityAssertions(PolicyDocument pdoc)
    {
        VisibilityDocument[] visibilityAssertions = null;

        if (WSPUtils.isSingleton(pdoc))
        {
            visibilityAssertions = (VisibilityDocument[]) WSPUtils.getAssertions(WSPUtils
                    .getSingletonAll(pdoc), VisibilityDocument.type
                    .getName());
        }

        return visibilityAssertions;
    }

    /**
     * Returns an array of <MessageAge> assertions in the policy. Will return
     * null for non-singleton policies.
     * 
     * @param pdoc Policy Document
     * @return Array of <MessageAge> assertions in the policy.
     */
    public static MessageAgeDocument[] getMessageAgeAssertions(PolicyDocument pdoc)
    {
        MessageAgeDocument[] messageAgeAssertions = null;

        if (WSPUtils.isSingleton(pdoc))
        {
            messageAgeAssertions = (MessageAgeDocument[]) WSPUtils.getAssertions(WSPUtils
                    .getSingletonAll(pdoc), MessageAgeDocument.type
                    .getName());
        }

        return messageAgeAssertions;
    }

    /**
     * Returns an array of <SecurityToken> assertions in the policy. Will return
     * null for non-singleton policies.
     * 
     * @param pdoc Policy Document
     * @return Array of <SecurityToken> assertions in the policy.
     */
    public static SecurityTokenDocument[] getSecurityTokenAssertions(PolicyDocument pdoc)
    {
        SecurityTokenDocument[] securityTokenAssertions = null;

        if (WSPUtils.isSingleton(pdoc))
        {
            securityTokenAssertions = (SecurityTokenDocument[]) WSPUtils.getAssertions(WSPUtils
                    .getSingletonAll(pdoc), SecurityTokenDocument.type
                    .getName());
        }

        return securityTokenAssertions;
    }

    /**
     * Returns all the assertions from the Security Namespace in an array.
     * 
     * @param content OperatorContentType
     * @return Array of assertions from Security Namespace
     */
    public static XmlObject[] getAllSecurityAssertions(OperatorContentType content)
    {
        XmlObject[] assertions = null;
        // Selects the direct child elements in the 2002/12 secext namespace. Assertions from other
        // namespaces are not returned.
        assertions = content.selectPath(WSPUtils.childElementXPath("http://schemas.xmlsoap.org/ws/2002/12/secext"));
        return assertions;
    }

    /**
     * Checks if the specified xml object represents a WSSP Integrity Assertion.
     * 
     * @param xobj
     * @return true if xobj is Integrity assertion.
     */
    public static boolean isIntegrityAssertion(XmlObject xobj)
    {
        if (xobj != null)
        {
            SchemaType type = xobj.schemaType();
            // Anonymous schema types have no name, so the null checks make them count as
            // non-matches rather than failing.
            if (type != null && type.getName() != null && type.getName().equals(WSSPConstants.QN_CHALLENGE_OR_INTEGRITY))
            {
                return true;
            }
        }
        return false;

    }

    /**
     * Checks if the specified xml object represents a WSSP Security Token
     * Assertion.
     * 
     * @param xobj
     * @return true if xobj is Security Token assertion.
     */
    public static boolean isSecurityTokenAssertion(XmlObject xobj)
    {
        if (xobj != null)
        {
            SchemaType type = xobj.schemaType();
            if (type != null && type.getName() != null && type.getName().equals(WSSPConstants.QN_SECURITY_TOKEN_TYPE))
            {
                return true;
            }
        }
        return false;

    }

    /**
     * Checks if the specified SecurityTokenAssertion represents a UsernameToken Assertion
     * 
     * @param sta SecurityTokenAssertion 
     * @return true if sta represents a UsernameToken Assertion.
     */
    public static boolean isUsernameTokenAssertion(SecurityTokenAssertion sta)
    {
        if (sta != null)
        {
            QName type = sta.getTokenType();
            // A token assertion without a token type is treated as not a username token.
            if (type != null && type.equals(WSSPConstants.QN_TOKENTYPE_USERNAME))
            {
                return true;
            }            
        }
        return false;
    }
    
    /**
     * Checks if the specified SecurityTokenAssertion represents a X509v3 Token Assertion
     * 
     * @param sta SecurityTokenAssertion
     * @return true if sta represents a X509v3 Token Assertion.
     */
    public static boolean isX509v3TokenAssertion(SecurityTokenAssertion sta)
    {
        if (sta != null)
        {
            QName type = sta.getTokenType();
            if (type != null && type.equals(WSSPConstants.QN_TOKENTYPE_X509V3))
            {
                return true;
            }            
        }
        return false;
    }
    

    /**
     * Checks if the specified xml object represents a WSSP Confidentiality
     * Assertion.
     * 
     * @param xobj
     * @return true if xobj is Confidentiality assertion.
     */
    public static boolean isConfidentialityAssertion(XmlObject xobj)
    {

        if (xobj != null)
        {
            SchemaType type = xobj.schemaType();
            if (type != null && type.getName() != null && type.getName().equals(WSSPConstants.QN_CONFIDENTIALITY))
            {

                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the specified xml object represents a WSSP Visibility
     * Assertion.
     * 
     * @param xobj
     * @return true if xobj is Visibility assertion.
     */
    public static boolean isVisibilityAssertion(XmlObject xobj)
    {

        if (xobj != null)
        {
            SchemaType type = xobj.schemaType();
            if (type != null && type.getName() != null && type.getName().equals(VisibilityDocument.type.getElementProperty(VisibilityDocument.type.getDocumentElementName()).getType().getName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the specified xml object represents a WSSP SecurityHeader
     * Assertion.
     * 
     * @param xobj
     * @return true if xobj is SecurityHeader assertion.
     */
    public static boolean isSecurityHeaderAssertion(XmlObject xobj)
    {

        if (xobj != null)
        {
            SchemaType type = xobj.schemaType();
            if (type != null && type.getName() != null && type.getName().equals(SecurityHeaderDocument.type.getElementProperty(SecurityHeaderDocument.type.getDocumentElementName()).getType().getName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the specified xml object represents a WSSP Message Age
     * Assertion.
     * 
     * @param xobj
     * @return true if xobj is Message Age assertion.
     */
    public static boolean isMessageAgeAssertion(XmlObject xobj)
    {

        if (xobj != null)
        {
            SchemaType type = xobj.schemaType();
            if (type != null && type.getName() != null && type.getName().equals(WSSPConstants.QN_MESSAGE_AGE))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates an instance of Assertion Object basing on the type
     * of XmlObject passed in as an argument.
     * 
     * @param soapEnvNSUri String
     * @param xobj XmlObject
     * @return Assertion 
     */
    public static Assertion createAssertionObject(String soapEnvNSUri, XmlObject xobj) throws PolicyException
    {

        // Checks run in a fixed order, and the first match decides the assertion class. Each cast
        // below relies on the schema type tested just before it.
        if (isSecurityTokenAssertion(xobj))
        {
            return new SecurityTokenAssertion(xobj);
        }
        else if (isIntegrityAssertion(xobj))
        {
            return new IntegrityAssertion(soapEnvNSUri, (ChallengeOrIntegrity) xobj);
        }
        else if (isConfidentialityAssertion(xobj))
        {
            return new ConfidentialityAssertion(soapEnvNSUri,(Confidentiality) xobj);

        }
        else if (isMessageAgeAssertion(xobj))
        {
            return new MessageAgeAssertion((MessageAgeType) xobj);
        }
        else
        {
            // A null xobj fails every test above and then throws NullPointerException here, not
            // IllegalArgumentException.
            throw new IllegalArgumentException("Unsupported Assertion Type: " + xobj.schemaType().getName());
        }
    }

    /**
     * Builds the Outbound Actions Array from the specified Policy and populates
     * the SecurityPolicyAlternative.
     * 
     * @param policy The Policy
     * @param securityAlternative SecurityPolicyAlternative
     * @throws PolicyException
     */
    public static void buildActions(Policy policy, SecurityPolicyAlternative securityAlternative) throws PolicyException
    {
        if (policy == null)
        {
            // A null policy is a no-op and leaves the alternative unchanged.
            return;
        }
        
        // Only normalized policies are accepted, so the alternative count below is meaningful. A
        // non-normalized policy ends in an unchecked RuntimeException, not a PolicyException.
        if (policy.isNormalized() == true)
        {
            final int numberOfPolicyAlternatives = WSPUtils.getNumberOfPolicyAlternatives(policy);
            // Outbound processing needs a single set of actions, so more than one alternative is
            // rejected. Zero or one is allowed.
            if (numberOfPolicyAlternatives > 1)
            {
                throw new PolicyException("Policy contains " + numberOfPolicyAlternatives
                                       + " alternatives. Outbound policy must contain only one alternative.");
            }
            
            SecurityPolicyProcessor processor = new SecurityPolicyProcessor();
            try {
                processor.setup();
                buildActions(policy, securityAlternative, processor);
            }
            catch (Exception e) {
                // Callers see only PolicyException. Ones thrown during processing pass through
                // unchanged, and everything else, including setup failures, is wrapped.
                if (e instanceof PolicyException)
                {
                    throw (PolicyException) e;
                }
                else
                {
                    throw new PolicyException(e);
                }
            }
        }
        else
        {
            throw new RuntimeException("Policy is not in normalized format");
        }
    }
    
    /*
     * Returns an array of SecurityPolicyAlternative objects, one for each alternative in the policy
     */
    public static SecurityPolicyAlternative[] getPolicyAlternatives(Policy policy) throws PolicyException
    {
        if (policy == null)
        {
            // A null policy yields null, not an empty array, so callers must check for null.
            return null;
        }
        
        // One processor is set up once and reused for every alternative. Each call to the private
        // buildActions relies on processPolicy leaving a fresh root engine data for that
        // alternative.
        Policy[] alternatives = WSPUtils.getPolicyAlternatives(policy);
        SecurityPolicyAlternative[] securityPolicies = new SecurityPolicyAlternative[alternatives.length];
        
        SecurityPolicyProcessor processor = new SecurityPolicyProcessor();
        try {
            processor.setup();
            for (int i=0; i<alternatives.length; i++)
            {
                securityPolicies[i] = new SecurityPolicyAlternative();
                buildActions(alternatives[i], securityPolicies[i], processor);
            }
        }
        catch (NoSuchMethodException nsme)
        {
            throw new PolicyException(nsme);
        }
        
        // The array has one entry per alternative, in the order returned by
        // WSPUtils.getPolicyAlternatives.
        return securityPolicies;
    }

    
    /*
     * Internal method used to build actions on a single instance of SecurityPolicyAlternative object
     */
    private static void buildActions(Policy policy, SecurityPolicyAlternative securityAlternative, SecurityPolicyProcessor processor) throws PolicyException
    {
        // Now run the policy through the processor.
        processor.processPolicy(policy);

        // The following line returns a PolicyEngineData,
        // but it really should return a
        // RootPolicyEngineData, for it is called when currently
        // processing
        // a RootPolicyEngineData. So if we don't get a RootPolicyEngineData
        // back,
        // the generator wasn't called. We'll complain if this is the case.
        PolicyEngineData rootPED = processor.secProcessorContext.readCurrentPolicyEngineData();
        // The processor must leave a RootPolicyEngineData as current data. Anything else,
        // including null, means the policy did not go through the expected generator, and it is
        // reported as a PolicyException.
        if (!(rootPED instanceof RootPolicyEngineData))
        {
            // There was some problem with the policy or the way this method
            // was utilized.
            throw new PolicyException("Unexpected PolicyEngineData during processing of security assertions.  Expected RootPolicyEngineData, found " + rootPED);
        }
        // The alternative is populated only after the root data has been checked.
        securityAlternative.buildActions((RootPolicyEngineData) rootPED);
    }



    /**
     * Returns whether the message context is on the client side.
     * 
     * @param mc
     * @return the value of MessageContext.isClient()
     */
    public static boolean isClient(MessageContext mc)
    {
        // Direction in this class is always derived from this flag. Callers must pass a non-null
        // context.
        return mc.isClient();
    }

    /**
     * Determines the token reference model to use in an outbound message.
     * 
     * If the token must be included, "Include token" is returned. Otherwise
     * the token's required external reference model is used, provided it is
     * supported; without a required model, a supported one is chosen
     * (IssuerSerial preferred for signatures, KeyIdentifier preferred for
     * encryption).
     * 
     * @param action
     *            An action representing an Encryption or Signature policy
     *            assertion, as well as the Initiator Token and Recipient Token
     *            associated with it.
     * @param mc
     *            Used to determine the direction of the interaction
     * @return the token reference model: "Include token", "IssuerSerial" or
     *         "KeyIdentifier"
     * @throws SecurityPolicyException
     *             if the token reference models are inconsistent or the
     *             required model is not supported.
     */
    public static String getOutboundTokenRef(EncryptionSignatureBase action, MessageContext mc) 
        throws SecurityPolicyException
    {

        /**************************************************************
         * Token reference model source decision
         **************************************************************/
        String effectiveTokenRef = null;
        // Outbound, the client is the sender, so a client-side context means the message comes
        // from the initiator. validateInboundTokenRef negates the same test for incoming messages.
        boolean fromInitiator = isClient(mc);

        /*
         * Get the token whose reference model is to be determined.
         */
        X509Token token = getToken(action, fromInitiator);
        String requiredTokenRef = getRequiredTokenRef(token);
        String includeTokenRef = getTokenInclusion(token, fromInitiator);

        /*
         * If target token is to be included then we're done. Otherwise, the
         * token reference model selected above is the one to use -- but
         * determine whether it's okay.
         */
        if ( "Include token".equals(includeTokenRef) ) {
            /*
             * Include token takes precedence.
             */
            if (requiredTokenRef != null) {
                // A token that must be included cannot also require an external reference model.
                // The two are treated as contradictory rather than one silently winning.
                throw new SecurityPolicyException("Inconsistent token reference models. " +
                                                  "Required external reference model " + requiredTokenRef +
                                                  ", but token must be included.");
            }
            effectiveTokenRef = includeTokenRef;
        } else {
            /*
             * A top level required token reference model supercedes any supported
             * token reference models.
             */
            if (requiredTokenRef != null) {
                /*
                 * But there may be a problem, if we don't support the required 
                 * Token Reference Model. Bomb out w/ a SecurityPolicyException.
                 */
            	boolean supported = false;
            	// A required model only counts as supported if the action also declares
            	// must-support for it. Any other required string leaves supported false and is
            	// rejected below.
            	if ( TRM_ISSUER_SERIAL.equals(requiredTokenRef) ) {
            		supported = action.getMustSupportRefIssuerSerial();
            	} else if ( TRM_KEY_IDENTIFIER.equals(requiredTokenRef) ) {
            		supported = action.getMustSupportRefKeyIdentifier();
            	}
            	if (!supported) {
                    throw new SecurityPolicyException("Inconsistent token reference models. " +
                                                      "Required external reference model " + requiredTokenRef +
                                                      " is not supported. ");
            	}
                // The returned value is always one of "Include token", "IssuerSerial" or
                // "KeyIdentifier"; every other outcome throws.
                effectiveTokenRef = requiredTokenRef;
            } else {
                /*
                 * Without a required model, derive the effective token reference
                 * model from the must-support token reference assertions.
                 */
                if (action instanceof Signature) {
                    // With no required model, signatures prefer IssuerSerial and fall back to
                    // KeyIdentifier. The else branch, taken by every non-Signature action, prefers
                    // KeyIdentifier instead.
                    if (action.getMustSupportRefIssuerSerial()) {
                        effectiveTokenRef = TRM_ISSUER_SERIAL;
                    } else if (action.getMustSupportRefKeyIdentifier()) {
                        effectiveTokenRef = TRM_KEY_IDENTIFIER;
                    }
                }
                else {
                    if (action.getMustSupportRefKeyIdentifier()) {
                        effectiveTokenRef = TRM_KEY_IDENTIFIER;
                    } else if (action.getMustSupportRefIssuerSerial()) {
                        effectiveTokenRef = TRM_ISSUER_SERIAL;
                    }
                }
                /*
                 * But there may be a problem, if we don't support any of the
                 * Token Reference Models. Bomb out w/ a SecurityPolicyException.
                 */
                if (effectiveTokenRef == null) {
                    // Reached only when neither must-support flag is set. There is then no model
                    // left to reference the token with.
                    throw new SecurityPolicyException("Inconsistent token reference models. " +
                                                      "Token must not be included but there is no " +
                                                      "required or supported external token reference model.");
                }
            }
        }

        return effectiveTokenRef;
    }

    /*
     * This method does some sanity checking of the inbound token reference.
     */
    public static boolean validateInboundTokenRef( EncryptionSignatureBase action, MessageContext mc,
                                               String tokenRefModel, EncryptionSignatureResult result )
    {

        /*
         * Determine whether the specified token reference model 
         * conforms to positive security criteria given it's consumed 
         * in context of "Inbound Signature" or "Inbound Encryption" policy alternatives.
         */
        boolean valid = true;
        // Inbound direction is the reverse of outbound. On the client the incoming message was
        // sent by the recipient, so fromInitiator is false; on the service side it is true. This
        // keeps token selection and inclusion in step with the sender of the message being
        // checked.
        boolean fromInitiator = !isClient(mc);
        X509Token token = getToken(action, fromInitiator);
        String requiredTokenRef = getRequiredTokenRef(token);
        String includeTokenRef = getTokenInclusion(token, fromInitiator);
        DebugObjects.getHandlerDebug().debug("WSSPUtils.validateInboundTokenRef():  action = " + (( action instanceof Encryption) ? "Encryption" : "Signature") +
                                             ", fromInitiator = " + fromInitiator + 
                                             ", detected token ref = " + tokenRefModel +
                                             ", token inclusion =  "+ includeTokenRef + 
                                             ", required model = "  + requiredTokenRef);
        
        /*
         * There are two major paths:
         *  1) a token inclusion assertion is present 
         *  2) no token inclusion assertion is present
         * In case 1, a required reference model is not allowed.
         * In case 2 there are sub-paths if there is a required top level 
         * reference model.
         */
        if ( "Include token".equals(includeTokenRef) ) {
            /*
             * Inclusion w/ no required reference is acceptable.
             */
            if ( !"Include token".equals(tokenRefModel) ) {
                // The policy demands an included token, so any external reference detected on the
                // message fails. Includes a null tokenRefModel.
                valid = false;
                result.setStatus("Invalid token reference model. " +
                                 "Expected: " + includeTokenRef + 
                                 ",  detected " + tokenRefModel );
            } else if (requiredTokenRef != null) {
                /*
                 * The target token is included but a reference model is required.
                 */
                valid = false;
                // Reached only when the token was included, but the token also declares a required
                // reference model. The policy itself is inconsistent, so the message is rejected.
                result.setStatus("Invalid token reference model. " +
                                 "Expected: " + includeTokenRef + 
                                 ", detected: " + tokenRefModel);
            }
        } else {
            /*
             * The inbound token reference model MUST be consistent with any required reference model.
             */
            if ( requiredTokenRef == null ) {
                // With no required model, any external reference model is accepted here, including
                // ones the action does not list as supported. Only an included token is refused.
                if ( "Include token".equals(tokenRefModel) ) {
                    valid = false;
                    result.setStatus("Invalid token reference model. " +
                                     "Expected: any supported external token reference model" + 
                                     ", detected: " + tokenRefModel);
                }
            } else if ( !requiredTokenRef.equals(tokenRefModel) ) {
                // A required model must match the detected model string exactly, for example
                // "IssuerSerial". A null tokenRefModel fails this test.
                valid = false;
                result.setStatus("Invalid token reference model. " +
                                 "Expected: " + requiredTokenRef + 
                                 ", detected: " + tokenRefModel);                
            }
        }
        
        if (!valid)
        {
            // Only failures are logged, with the status already written into result. Valid
            // references leave result untouched.
            DebugObjects.getPolicyDebug().debug((( result instanceof SignatureResult) ? "Signature" : "Encryption") + "Result: " + result.getStatus()); 
        } 

        return valid;
    }

    /**
     * @return
     *         The token to which to apply the Alternative being tested: the
     *         initiator token for a signature from the initiator or an
     *         encryption to the initiator, otherwise the recipient token.
     */
    private static X509Token getToken(EncryptionSignatureBase action, boolean fromInitiator)
    {
        X509Token token = null;

        /*
         * Get the token whose reference model is to be determined.
         */
        if (action instanceof Signature && fromInitiator || action instanceof Encryption && !fromInitiator)
        {
            token = (X509Token) action.getInitiatorToken().getInitiatorToken();
        }
        else
        {
            token = (X509Token) action.getRecipientToken().getRecipientToken();
        }
        return token;
    }

    /**
     * Identify required token reference model for "must be referenced from the
     * signature property using the specified method" scenario.
     */
    private static String getRequiredTokenRef(X509Token token)
    {
        // IssuerSerial is tested first. If a token requires both models, IssuerSerial is returned
        // and the KeyIdentifier requirement is not reported.
        if (token.isRequireIssuerSerialReference())
        {
        	return TRM_ISSUER_SERIAL;
        }
        if (token.isRequireKeyIdentifierReference())
        {
        	return TRM_KEY_IDENTIFIER;
        }
        return null;
    }

    /**
     * @return "Include token" if the token must be included in the message,
     *         otherwise null
     */
    private static String getTokenInclusion(X509Token token, boolean toRecipient)
    {
        /*
         * For these values of Token Inclusion, we must include the security
         * token in the message.
         */
        String rc = null;
        // The second argument is passed the fromInitiator flag. A message from the initiator goes
        // to the recipient, so AlwaysToRecipient only forces inclusion in that direction. Always
        // forces inclusion in both directions. Any other inclusion value yields null, meaning an
        // external reference is used.
        if (token.getInclusion().equals("http://schemas.xmlsoap.org/ws/2005/07/securitypolicy/IncludeToken/Always"))
        {
            rc = "Include token";
        }
        else if (toRecipient && token.getInclusion().equals("http://schemas.xmlsoap.org/ws/2005/07/securitypolicy/IncludeToken/AlwaysToRecipient"))
        {
            rc = "Include token";
        }
        return rc;
    }

    /*
     * A convenience for localizing definitions of Token Reference Model names.
     */
    private static final String TRM_KEY_IDENTIFIER = "KeyIdentifier";
    /**
     * These strings are compared against detected token reference models, so they must match the
     * names used when reading inbound messages.
     */
    private static final String TRM_ISSUER_SERIAL  = "IssuerSerial";
}
