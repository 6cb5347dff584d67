// Stand-in for the crypto toolkit's X500Name (outside code we do not have).
package com.rsa.certj.cert;

import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name, on the JDK's X500Principal. Two names are equal when their
 * canonical forms are.
 */
public class X500Name
{
    private final X500Principal m_principal;

    /** Parses a name written like "CN=Broker1, O=Example, C=US". */
    public X500Name(String name)
    {
        m_principal = new X500Principal(name);
    }

    X500Name(X500Principal principal)
    {
        m_principal = principal;
    }

    /**
     * The attribute at index i, counting in encoding order (the first RDN of the DER encoding,
     * which is the last one when the name is written as a string).
     */
    public AttributeValueAssertion getAttribute(int i)
    {
        try {
            List rdns = new LdapName(m_principal.getName(X500Principal.RFC2253)).getRdns();
            Rdn rdn = (Rdn) rdns.get(i);
            return new AttributeValueAssertion(rdn.getType(), String.valueOf(rdn.getValue()));
        } catch (InvalidNameException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    X500Principal getPrincipal()
    {
        return m_principal;
    }

    public boolean equals(Object o)
    {
        return o instanceof X500Name
               && ((X500Name) o).m_principal.getName(X500Principal.CANONICAL)
                  .equals(m_principal.getName(X500Principal.CANONICAL));
    }

    public int hashCode()
    {
        return m_principal.getName(X500Principal.CANONICAL).hashCode();
    }

    public String toString()
    {
        return m_principal.toString();
    }
}
