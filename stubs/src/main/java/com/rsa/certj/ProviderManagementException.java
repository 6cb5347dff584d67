// Stand-in for the crypto toolkit's ProviderManagementException (outside code we do not have).
package com.rsa.certj;

/**
 * Thrown when a provider cannot be set up.
 */
public class ProviderManagementException extends Exception
{
    public ProviderManagementException(String message)
    {
        super(message);
    }
}
