// Stand-in for the crypto toolkit's Provider (outside code we do not have).
package com.rsa.certj;

/**
 * A service provider (certificate database, revocation checker, ...) that can be plugged into a
 * CertJ context: it has a type and a name, and makes its implementation for a context.
 */
public abstract class Provider
{
    private final int m_type;
    private final String m_name;

    protected Provider(int type, String name) throws InvalidParameterException
    {
        if (name == null)
            throw new InvalidParameterException("Provider name is null");
        m_type = type;
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /** Makes this provider's implementation for the given context. */
    public abstract ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException;
}
