package com.bradetec.ws.rm.policy;

import org.apache.ws.policy.PrimitiveAssertion;

/**
 * What a token handler of the RM policy processor works on: the action being run (start,
 * commit or abort), the assertion being processed, its token, and the RMPolicy being filled.
 */
public class RMProcessorContext
{
    /**
     * Action codes for setAction; NONE (0) is the value until setAction is called.
     */
    public static final int NONE = 0;

    public static final int START = 1;

    public static final int COMMIT = 2;

    public static final int ABORT = 3;

    private int m_action = NONE;

    private PrimitiveAssertion m_assertion;

    private RMPolicyToken m_currentToken;

    /**
     * Created with the context and never replaced here, so every token handled through one context
     * writes into the same policy.
     */
    private RMPolicy m_currentPolicy = new RMPolicy();

    public int getAction()
    {
        return m_action;
    }

    public void setAction(int action)
    {
        m_action = action;
    }

    public PrimitiveAssertion getAssertion()
    {
        return m_assertion;
    }

    public void setAssertion(PrimitiveAssertion assertion)
    {
        m_assertion = assertion;
    }

    public RMPolicyToken readCurrentPolicyToken()
    {
        return m_currentToken;
    }

    public void setCurrentPolicyToken(RMPolicyToken token)
    {
        m_currentToken = token;
    }

    /**
     * @return the policy that the processed assertions are written into
     */
    public RMPolicy readCurrentRMPolicy()
    {
        return m_currentPolicy;
    }
}
