/*
 * Turns an AlgorithmSuite into a suite name by comparing its digest, encryption, key wrap, key
 * derivation and minimum key length against eight fixed combinations. The resulting names can then
 * be mapped to RSA cipher suite names and back. Every method throws PolicyException when its input
 * matches none of its known cases. The mappings are not inverses: both the plain and the Rsa15
 * suite names map to the same cipher suite, and the reverse mapping always yields the Rsa15 name.
 */
package com.bradetec.ws.security.policy.model;

import com.bradetec.wsp.PolicyException;

import org.apache.ws.security.policy.model.AlgorithmSuite;

/**
 * This class provides utility methods to name an AlgorithmSuite and to map
 * between AlgorithmSuite names and RSA cipher suite names
 */
public class SonicAlgorithmSuiteUtils 
{
	/**
	 * Each branch needs all seven values to match exactly; one differing URI or key length falls
	 * through to the exception. A null algo gives a NullPointerException on the first getter.
	 */
	public static String getAlgorithmSuiteName(AlgorithmSuite algo) throws PolicyException
	{
        // Every branch needs the xmldsig sha1 digest and the p_sha1 derivation for both encryption
        // and signature keys; the branches differ only in cipher, symmetric key wrap, asymmetric
        // key wrap and key length. The combinations are distinct, so branch order does not change
        // the result.
        if( "http://www.w3.org/2000/09/xmldsig#sha1".equals(algo.getDigest()) &&
            "http://www.w3.org/2001/04/xmlenc#aes256-cbc".equals(algo.getEncryption()) &&
            "http://www.w3.org/2001/04/xmlenc#kw-aes256".equals(algo.getSymmetricKeyWrap()) &&
            "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p".equals(algo.getAsymmetricKeyWrap()) &&
            "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getEncryptionKeyDerivation()) &&
            "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getSignatureKeyDerivation()) && 
            algo.getMinimumSymmetricKeyLength() == 256)
        {
        		return "Basic256";
        }
        else if( "http://www.w3.org/2000/09/xmldsig#sha1".equals(algo.getDigest()) &&
        		"http://www.w3.org/2001/04/xmlenc#aes192-cbc".equals(algo.getEncryption()) && 
        		"http://www.w3.org/2001/04/xmlenc#kw-aes192".equals(algo.getSymmetricKeyWrap()) &&  
        		"http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p".equals(algo.getAsymmetricKeyWrap()) &&  
        		"http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getEncryptionKeyDerivation()) &&  
        		"http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getSignatureKeyDerivation()) &&  
        		algo.getMinimumSymmetricKeyLength() == 192)
        { 
        	return "Basic192";
        }
        else if("http://www.w3.org/2000/09/xmldsig#sha1".equals(algo.getDigest()) &&
	            "http://www.w3.org/2001/04/xmlenc#aes128-cbc".equals(algo.getEncryption()) &&
	            "http://www.w3.org/2001/04/xmlenc#kw-aes128".equals(algo.getSymmetricKeyWrap()) &&
	            "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p".equals(algo.getAsymmetricKeyWrap()) &&
	            "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getEncryptionKeyDerivation()) &&
	            "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getSignatureKeyDerivation()) && 
	            algo.getMinimumSymmetricKeyLength() == 128)
        {
        		return "Basic128";
        }
        else if("http://www.w3.org/2000/09/xmldsig#sha1".equals(algo.getDigest()) &&
	            "http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(algo.getEncryption()) &&
	            "http://www.w3.org/2001/04/xmlenc#kw-tripledes".equals(algo.getSymmetricKeyWrap()) &&
	            "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p".equals(algo.getAsymmetricKeyWrap()) &&
	            "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getEncryptionKeyDerivation()) &&
	            "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getSignatureKeyDerivation()) && 
	            algo.getMinimumSymmetricKeyLength() == 192)
        {
        		return "TripleDes";
        }
        else if("http://www.w3.org/2000/09/xmldsig#sha1".equals(algo.getDigest()) &&
	            "http://www.w3.org/2001/04/xmlenc#aes256-cbc".equals(algo.getEncryption()) &&
	            "http://www.w3.org/2001/04/xmlenc#kw-aes256".equals(algo.getSymmetricKeyWrap()) &&
	            "http://www.w3.org/2001/04/xmlenc#rsa-1_5".equals(algo.getAsymmetricKeyWrap()) &&
	            "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getEncryptionKeyDerivation()) &&
	            "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getSignatureKeyDerivation()) && 
	            algo.getMinimumSymmetricKeyLength() == 256)
        {
        		return "Basic256Rsa15";
        }
        else if( "http://www.w3.org/2000/09/xmldsig#sha1".equals(algo.getDigest()) &&
        		"http://www.w3.org/2001/04/xmlenc#aes192-cbc".equals(algo.getEncryption()) && 
        		"http://www.w3.org/2001/04/xmlenc#kw-aes192".equals(algo.getSymmetricKeyWrap()) &&  
        		"http://www.w3.org/2001/04/xmlenc#rsa-1_5".equals(algo.getAsymmetricKeyWrap()) &&  
        		"http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getEncryptionKeyDerivation()) &&  
        		"http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getSignatureKeyDerivation()) &&  
        		algo.getMinimumSymmetricKeyLength() == 192)
        { 
        	return "Basic192Rsa15";
        }
        else if("http://www.w3.org/2000/09/xmldsig#sha1".equals(algo.getDigest()) &&
	            "http://www.w3.org/2001/04/xmlenc#aes128-cbc".equals(algo.getEncryption()) &&
	            "http://www.w3.org/2001/04/xmlenc#kw-aes128".equals(algo.getSymmetricKeyWrap()) &&
	            "http://www.w3.org/2001/04/xmlenc#rsa-1_5".equals(algo.getAsymmetricKeyWrap()) &&
	            "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getEncryptionKeyDerivation()) &&
	            "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getSignatureKeyDerivation()) && 
	            algo.getMinimumSymmetricKeyLength() == 128)
        {
        		return "Basic128Rsa15";
        }
        else if("http://www.w3.org/2000/09/xmldsig#sha1".equals(algo.getDigest()) &&
        		"http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(algo.getEncryption()) && 
        		"http://www.w3.org/2001/04/xmlenc#kw-tripledes".equals(algo.getSymmetricKeyWrap()) &&  
        		"http://www.w3.org/2001/04/xmlenc#rsa-1_5".equals(algo.getAsymmetricKeyWrap()) &&  
        		"http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getEncryptionKeyDerivation()) &&  
        		"http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1".equals(algo.getSignatureKeyDerivation()) &&  
        		algo.getMinimumSymmetricKeyLength() == 192)
        { 
        	return "TripleDesRsa15";
        }
        else
        {
            // The message lists all seven values that were compared, so a rejected suite can be
            // matched against the branches above.
            throw new PolicyException("Cannot determine name for specified AlgorithmSuite,  " +
            		"uite not enabled with algo.getDigest()=" + algo.getDigest() +
            		" algo.getEncryption()=" + algo.getEncryption() +
            		" algo.getSymmetricKeyWrap()=" + algo.getSymmetricKeyWrap() +
            		" algo.getAsymmetricKeyWrap()=" + algo.getAsymmetricKeyWrap() + 
            		" algo.getEncryptionKeyDerivation()=" + algo.getEncryptionKeyDerivation() + 
            		" algo.getSignatureKeyDerivation()=" + algo.getSignatureKeyDerivation() +
            		" algo.getMinimumSymmetricKeyLength()=" + algo.getMinimumSymmetricKeyLength()
            );
        }
	
	}
	

	/**
	 * Matches case-insensitively, so "basic256" gives the same result as "Basic256". The call is
	 * made on the argument, so a null name throws NullPointerException rather than
	 * PolicyException.
	 */
	public static String getRSACipherSuiteName(String wsStandardName) throws PolicyException
	{
	    // Each plain name and its Rsa15 partner return the same cipher suite, for example both
	    // "Basic256" and "Basic256Rsa15" give "RSA_WITH_AES_256_CBC_SHA".
	    if (wsStandardName.equalsIgnoreCase("Basic256"))
	        return "RSA_WITH_AES_256_CBC_SHA";
	    else if (wsStandardName.equalsIgnoreCase("Basic192"))
	        return "RSA_WITH_AES_192_CBC_SHA";
	    else if (wsStandardName.equalsIgnoreCase("Basic128"))
            return "RSA_WITH_AES_128_CBC_SHA";
	    else if (wsStandardName.equalsIgnoreCase("TripleDes"))
	            return "RSA_WITH_3DES_EDE_CBC_SHA";
	    else if (wsStandardName.equalsIgnoreCase("Basic256Rsa15"))
	        return "RSA_WITH_AES_256_CBC_SHA";
	    else if (wsStandardName.equalsIgnoreCase("Basic192Rsa15"))
	        return "RSA_WITH_AES_192_CBC_SHA";
	    else if (wsStandardName.equalsIgnoreCase("Basic128Rsa15"))
            return "RSA_WITH_AES_128_CBC_SHA";
	    else if (wsStandardName.equalsIgnoreCase("TripleDesRsa15"))
	            return "RSA_WITH_3DES_EDE_CBC_SHA";
	    else
	        throw new PolicyException("getRSACipherSuiteName: Cannot determine enabled RSA SSL CipherSuite to match " + wsStandardName);    
	}    
	
    /**
     * The constant is the receiver of equalsIgnoreCase, so a null name matches nothing and ends in
     * PolicyException instead of NullPointerException.
     */
    public static String getWSAlgorithmSuiteName(String wsRSAName) throws PolicyException
    {
        // Only Rsa15 names come back, so "Basic256" sent through getRSACipherSuiteName and then
        // here returns "Basic256Rsa15", not "Basic256".
        if ("RSA_WITH_AES_256_CBC_SHA".equalsIgnoreCase(wsRSAName))
            return "Basic256Rsa15";
        else if ("RSA_WITH_AES_192_CBC_SHA".equalsIgnoreCase(wsRSAName))
            return "Basic192Rsa15";
        else if ("RSA_WITH_AES_128_CBC_SHA".equalsIgnoreCase(wsRSAName))
            return "Basic128Rsa15";
        else if ("RSA_WITH_3DES_EDE_CBC_SHA".equalsIgnoreCase(wsRSAName))
            return "TripleDesRsa15";
        else
            throw new PolicyException("getWSAlgorithmSuiteName: Cannot determine WS Standard AlgorithmSuite to match RSA CipherSuite " + wsRSAName);    
    }
   
	
}
