package com.bradetec.ws.rm.policy;

/**
 * A factory which converts from strings to RMPolicy objects
 * 
 */
public class RMPolicyFactory
{

    /**
     * Create an RMPolicy object from a string.  The string is currently
     * ignored and a default policy is returned.
     *  
     * @param policyStr
     * @return default policy
     */
    public RMPolicy policyFromString(String policyStr)
    {
        return new RMPolicy();
    }

}
