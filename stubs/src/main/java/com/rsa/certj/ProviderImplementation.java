// Stand-in for the crypto toolkit's ProviderImplementation (outside code we do not have).
package com.rsa.certj;

/**
 * The working part of a Provider, bound to one CertJ context.
 */
public abstract class ProviderImplementation
{
    private final CertJ m_certJ;
    private final String m_name;

    protected ProviderImplementation(CertJ certJ, String name) throws InvalidParameterException
    {
        if (name == null)
            throw new InvalidParameterException("Provider implementation name is null");
        m_certJ = certJ;
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }
}
