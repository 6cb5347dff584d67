/*
 * Pairs each local name with a QName built from it, mostly under the secext URI with prefix wssp,
 * so an element can be matched as text or as a qualified name. SecurityTokenAssertion turns the
 * QN_ values into child XPath lookups and compares token types as QNames, while the password-type
 * local names serve both as suffixes for text matching and as namespace-less QName values.
 */
package com.bradetec.ws.security.policy;

import javax.xml.namespace.QName;

/** 
 *  Wraps WS-SecurityPolicy Constants
 */
public abstract class WSSPConstants
{
    /**
     * Equal to WSSEConstants.NSURI, so wssp and wsse QNames here differ only in prefix; since
     * QName.equals ignores prefixes, QN_USE_PASSWORD equals WSSEConstants.QN_PASSWORD_TYPE.
     */
    public static final String NSURI = "http://schemas.xmlsoap.org/ws/2002/12/secext";
    
    /**
     * The prefix is kept for output only and plays no part in QName comparisons.
     */
    public static final String DEFAULT_PREFIX = "wssp";
    
    public static final String LN_SECURITY_TOKEN = "SecurityToken";
    public static final QName QN_SECURITY_TOKEN = new QName(NSURI, LN_SECURITY_TOKEN, DEFAULT_PREFIX);

    public static final String LN_SECURITY_TOKEN_TYPE = "SecurityTokenType";
    public static final QName QN_SECURITY_TOKEN_TYPE = new QName(NSURI, LN_SECURITY_TOKEN_TYPE, DEFAULT_PREFIX);

    public static final String LN_INTEGRITY = "Integrity";
    public static final QName QN_INTEGRITY = new QName(NSURI, LN_INTEGRITY, DEFAULT_PREFIX);
    
    public static final String LN_CHALLENGE_OR_INTEGRITY = "ChallengeOrIntegrity";
    public static final QName QN_CHALLENGE_OR_INTEGRITY =
         new QName(NSURI, LN_CHALLENGE_OR_INTEGRITY, DEFAULT_PREFIX);

    public static final String LN_CONFIDENTIALITY = "Confidentiality";
    public static final QName QN_CONFIDENTIALITY =
        new QName(NSURI, LN_CONFIDENTIALITY, DEFAULT_PREFIX);
    
    public static final String LN_MESSAGE_AGE = "MessageAgeType";
    public static final QName QN_MESSAGE_AGE =
        new QName(NSURI, LN_MESSAGE_AGE, DEFAULT_PREFIX);

    /**
     * SecurityTokenAssertion reads the first TokenType child with no check for its absence, so
     * every parsed SecurityToken must contain one.
     */
    public static final String LN_TOKEN_TYPE = "TokenType";
    public static final QName QN_TOKEN_TYPE = new QName(NSURI, LN_TOKEN_TYPE, DEFAULT_PREFIX);

    public static final String LN_TOKEN_ISSUER = "TokenIssuer";
    public static final QName QN_TOKEN_ISSUER = new QName(NSURI, LN_TOKEN_ISSUER, DEFAULT_PREFIX);

    public static final String LN_CLAIMS = "Claims";
    /**
     * Claims is optional; when several are present only the first is read, and without one parsing
     * stops after token type, issuer and token reference.
     */
    public static final QName QN_CLAIMS = new QName(NSURI, LN_CLAIMS, DEFAULT_PREFIX);

    public static final String LN_SUBJECT_NAME = "SubjectName";
    public static final QName QN_SUBJECT_NAME = new QName(NSURI, LN_SUBJECT_NAME, DEFAULT_PREFIX);

    /**
     * When the typed bean reports no MatchType, this attribute is read as text, split at its last
     * colon and resolved through the namespaces in scope.
     */
    public static final String LN_MATCH_TYPE = "MatchType";
    public static final QName QN_MATCH_TYPE = new QName(NSURI, LN_MATCH_TYPE, DEFAULT_PREFIX);

    /**
     * Reuses the wsse local name so both classes name the same UsePassword element.
     */
    public static final String LN_USE_PASSWORD = WSSEConstants.LN_PASSWORD_TYPE;
    public static final QName QN_USE_PASSWORD = new QName(NSURI, LN_USE_PASSWORD, DEFAULT_PREFIX);

    public static final String LN_X509_EXTENSION = "X509Extension";
    public static final QName QN_X509_EXTENSION = new QName(NSURI, LN_X509_EXTENSION, DEFAULT_PREFIX);

    public static final String LN_ALGORITHM = "Algorithm"; 
    public static final QName QN_ALGORITHM = new QName(NSURI, LN_ALGORITHM, DEFAULT_PREFIX);

    public static final String LN_MESSAGE_PARTS = "MessageParts";
    public static final QName QN_MESSAGE_PARTS = new QName(NSURI, LN_MESSAGE_PARTS, DEFAULT_PREFIX);
    
    /**
     * Dialect identifiers are plain URI strings, not QNames.
     */
    public static final String MESSAGEPART_DIALECT_XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";
    public static final String MESSAGEPART_DIALECT_SOAP = "http://schemas.xmlsoap.org/2002/12/wsse#part";
    public static final String MESSAGEPART_DIALECT_SONIC = "http://www.vendor.example/2005/06/wssp-ext#part";

    public static final String LN_TOKEN_INFO = "TokenInfo"; 
    public static final QName QN_TOKEN_INFO = new QName(NSURI, LN_TOKEN_INFO, DEFAULT_PREFIX);

    public static final String LN_KEY_INFO = "KeyInfo"; 
    public static final QName QN_KEY_INFO = new QName(NSURI, LN_KEY_INFO, DEFAULT_PREFIX);
    
    /**
     * A parsed match type equals one of these only when the document prefix in its value maps to
     * NSURI, because the QName is built from that mapping.
     */
    public static final String LN_MATCHTYPE_PREFIX = "Prefix";
    public static final QName QN_MATCHTYPE_PREFIX = new QName(NSURI, LN_MATCHTYPE_PREFIX, DEFAULT_PREFIX);

    public static final String LN_MATCHTYPE_EXACT = "Exact";
    public static final QName QN_MATCHTYPE_EXACT = new QName(NSURI, LN_MATCHTYPE_EXACT, DEFAULT_PREFIX);

    public static final String LN_MATCHTYPE_REGEXP = "Regexp";
    public static final QName QN_MATCHTYPE_REGEXP = new QName(NSURI, LN_MATCHTYPE_REGEXP, DEFAULT_PREFIX);

    /**
     * A token type equal to UsernameToken makes SecurityTokenAssertion read the password claims;
     * X509v3 makes it read X509Extension; any other type reads only the subject name from Claims.
     */
    public static final String LN_TOKENTYPE_USERNAME = "UsernameToken";
    public static final QName QN_TOKENTYPE_USERNAME = new QName(NSURI, LN_TOKENTYPE_USERNAME, DEFAULT_PREFIX);

    public static final String LN_TOKENTYPE_X509V3 = "X509v3";
    public static final QName QN_TOKENTYPE_X509V3 = new QName(NSURI, LN_TOKENTYPE_X509V3, DEFAULT_PREFIX);

    /**
     * Password types are picked by suffix with Text tested before Digest, so a Type of
     * "wsse:PasswordDigest" yields Digest; the QName stored then holds only the local name and so
     * never equals these namespaced constants.
     */
    public static final String LN_PASSWORDTYPE_DIGEST = "PasswordDigest";
    public static final QName QN_PASSWORDTYPE_DIGEST = new QName(NSURI, LN_PASSWORDTYPE_DIGEST, DEFAULT_PREFIX);

    public static final String LN_PASSWORDTYPE_TEXT = "PasswordText";
    public static final QName QN_PASSWORDTYPE_TEXT = new QName(NSURI, LN_PASSWORDTYPE_TEXT, DEFAULT_PREFIX);

    /**
     * Algorithm kinds follow the same pattern: an Alg-prefixed local name and a QName in NSURI.
     */
    public static final String LN_ALGTYPE_CANONICALIZATION = "AlgCanonicalization";
    public static final QName QN_ALGTYPE_CANONICALIZATION = new QName(NSURI, LN_ALGTYPE_CANONICALIZATION, DEFAULT_PREFIX);

    public static final String LN_ALGTYPE_SIGNATURE = "AlgSignature";
    public static final QName QN_ALGTYPE_SIGNATURE = new QName(NSURI, LN_ALGTYPE_SIGNATURE, DEFAULT_PREFIX);

    public static final String LN_ALGTYPE_TRANSFORM = "AlgTransform";
    public static final QName QN_ALGTYPE_TRANSFORM = new QName(NSURI, LN_ALGTYPE_TRANSFORM, DEFAULT_PREFIX);

    public static final String LN_ALGTYPE_DIGEST = "AlgDigest";
    public static final QName QN_ALGTYPE_DIGEST = new QName(NSURI, LN_ALGTYPE_DIGEST, DEFAULT_PREFIX);

    public static final String LN_ALGTYPE_ENCRYPTION = "AlgEncryption";
    public static final QName QN_ALGTYPE_ENCRYPTION = new QName(NSURI, LN_ALGTYPE_ENCRYPTION, DEFAULT_PREFIX);

    
    // Transport binding.
    public static final String LN_TRANSPORT_BINDING = "TransportBinding";
    /**
     * The transport-binding group sits in the 2005/07 securitypolicy namespace while keeping the
     * wssp prefix, so none of these equal the secext names; the URI is written inline in all four
     * QNames.
     */
    public static final QName QN_TRANSPORT_BINDING = new QName("http://schemas.xmlsoap.org/ws/2005/07/securitypolicy", LN_TRANSPORT_BINDING, DEFAULT_PREFIX);
    
    public static final String LN_TRANSPORTTOKEN = "TransportToken";
    public static final QName QN_TRANSPORTTOKEN = new QName("http://schemas.xmlsoap.org/ws/2005/07/securitypolicy", LN_TRANSPORTTOKEN, DEFAULT_PREFIX);

    public static final String LN_HTTPSTOKEN = "HttpsToken";
    public static final QName QN_HTTPSTTOKEN = new QName("http://schemas.xmlsoap.org/ws/2005/07/securitypolicy", LN_HTTPSTOKEN, DEFAULT_PREFIX);

    public static final String LN_ALGORITHMSUITE = "AlgorithmSuite";
    public static final QName QN_ALGORITHMSUITE = new QName("http://schemas.xmlsoap.org/ws/2005/07/securitypolicy", LN_ALGORITHMSUITE, DEFAULT_PREFIX);
    
    // Signing specified token
    public static final String NS_SIGNING_TOKEN = "http://www.vendor.example/reserved/namespace/indicating/signing/token";
    public static final String LN_SIGNING_TOKEN = "Token";
    /**
     * Built with the two-argument constructor, so this QName has an empty prefix and a namespace
     * distinct from every other constant here.
     */
    public static final QName QN_SIGNING_TOKEN = new QName(NS_SIGNING_TOKEN, LN_SIGNING_TOKEN);
}
