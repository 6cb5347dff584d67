package com.bradetec.ws.security.processingresult;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.action.SupportingToken;
import com.bradetec.ws.security.policy.WSSPConstants;
import com.bradetec.ws.security.policy.WSSPUtils;

public class SupportingTokenResult {

    private String  m_nonce        = null;
    private String  m_createdTime  = null;
    private boolean m_isPasswordDigest = false;
    private String  m_username     = null;
    private String  m_password     = null;
    
    public SupportingTokenResult(String name, String pwd, boolean digest, String nonce, String timestamp)
    {
        // The username is required. A null password, nonce or timestamp is allowed.
        if (name == null)
            throw new NullPointerException("illegal null input");
        
        setUsername(name);
        setPassword(pwd);
        m_isPasswordDigest = digest;
        m_nonce = nonce;
        m_createdTime = timestamp;
    }
    
    /**
     * Indicates whether the password is sent to server in digest.
     * 
     * @return boolean - <code>true</code> if the password is sent to server in digest;
     *         otherwise false,
     */
    public boolean isPasswordDigest() {
        return m_isPasswordDigest;
    }    
    
    /**
     * Set the nonce sent from the client
     * 
     * @param   nonce 
     *          The nonce string
     */
    public void setNonce(String nonce) {
        m_nonce = nonce;
    }
    
    /**
     * Return the nonce sent from client if any; otherwise null
     * 
     * @return The nonce sent from client if any; otherwise null
     */
    public String getNonce() {
        return m_nonce;
    }
    
    /**
     * Sets the time of token created
     * 
     * @param   createdTime 
     *          The time of token created
     */
    public void setCreatedTime(String createdTime) {
        m_createdTime = createdTime;
    }
    
    /**
     * Gets the time of token created
     * 
     * @return The time of token created; null if wsu:Created is not specified in the 
     * UsernameToken
     */
    public String getCreatedTime() {
        return m_createdTime;
    }
    
   
    /**
     * Gets the username of the token.
     * 
     * @return  The username of the token.
     */
    public String getUsername() {
        return m_username;
    }
    
    /**
     * Returns the password sent by client
     * 
     * @return The password sent by client; null if password is not sent.
     */
    public String getPassword() {
        return m_password;
    }
    
    public final void setUsername(String uid) {
        m_username = uid;
    }

    public final void setPassword(String pwd) {
        m_password = pwd;
    }
    
    
    public boolean validate(SupportingToken sta) {
        // The token type must be a UsernameToken, and the type is compared before anything else.
        if (!sta.getTokenType().equals(WSSPConstants.QN_TOKENTYPE_USERNAME)) {
            return false;
        }
        
        // if password type is defined in the security token
        // check if the password type sent is consistent 
        if (sta.getPasswordType() != null) {
        	if (sta.getPasswordType().equals(WSSPConstants.QN_PASSWORDTYPE_DIGEST)
        		&& ! isPasswordDigest()) {
        		return false;
            }
    
        	if (sta.getPasswordType().equals(WSSPConstants.QN_PASSWORDTYPE_TEXT)
        		&& isPasswordDigest()) {
        		return false;
            }
        }

        // Look for specific subject name to match
        if (sta.getSubjectName() != null) {
            DebugObjects.getPolicyDebug().debug(
                "SupportingTokenResult: "
                + "Validating the subject name match, match type = "
                + sta.getSubjectNameMatchType() + ", expected subject = " + sta.getSubjectName());
            // The match is on the username, using the match type given by the policy.
            if (! WSSPUtils.match(sta.getSubjectNameMatchType(), sta.getSubjectName(), 
                getUsername())) {
                DebugObjects.getPolicyDebug().debug(
                    "SupportingTokenResult: "
                    + "Validation of subject name failed, found "
                    + getUsername());                
                return false;
            }
        }
        return true;
    }
}
