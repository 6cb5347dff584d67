package com.bradetec.ws.rm.policy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One assertion of the WS-RM policy language that the policy processor understands: its element
 * name, its kind and the attributes it may carry, and the handler whose "do" + name method
 * processes it.
 */
public class RMPolicyToken
{
    /** the token holds nested assertions */
    public static final int COMPLEX_TOKEN = 1;

    /** the token holds no nested assertions */
    public static final int SIMPLE_TOKEN = 2;

    private final String m_tokenName;

    private final int m_tokenType;

    /**
     * Copies share this array rather than cloning it.
     */
    private final String[] m_attributes;

    private Object m_handler;

    private Method m_processTokenMethod;

    public RMPolicyToken(String tokenName, int tokenType, String[] attributes)
    {
        m_tokenName = tokenName;
        m_tokenType = tokenType;
        m_attributes = attributes;
    }

    public String getTokenName()
    {
        return m_tokenName;
    }

    public int getTokenType()
    {
        return m_tokenType;
    }

    public String[] getAttributes()
    {
        return m_attributes;
    }

    /**
     * Binds the handler: its public method "do" + token name taking an RMProcessorContext.
     */
    public void setProcessTokenMethod(Object handler) throws NoSuchMethodException
    {
        // Needs a public method named exactly "do" + name that takes one RMProcessorContext, so a
        // token named X needs doX(RMProcessorContext). On NoSuchMethodException, the previous
        // binding is kept.
        m_processTokenMethod = handler.getClass().getMethod("do" + m_tokenName, new Class[] { RMProcessorContext.class });
        m_handler = handler;
    }

    /**
     * Runs the handler on the context; a token without a handler, or a handler that returns
     * anything but Boolean true, gives false.
     */
    public boolean invokeProcessTokenMethod(RMProcessorContext context)
        throws IllegalAccessException, InvocationTargetException
    {
        if (m_processTokenMethod == null)
        {
            return false;
        }
        // Exceptions thrown by the handler arrive wrapped in InvocationTargetException.
        Object result = m_processTokenMethod.invoke(m_handler, new Object[] { context });
        // This is false for null too, so a handler that returns null, or a void method, counts as
        // failure.
        return Boolean.TRUE.equals(result);
    }

    /**
     * A token of the same name, kind and attributes with no handler bound, so that a shared token
     * constant is never changed by a processor.
     */
    public RMPolicyToken copy()
    {
        return new RMPolicyToken(m_tokenName, m_tokenType, m_attributes);
    }

    public String toString()
    {
        return m_tokenName;
    }
}
