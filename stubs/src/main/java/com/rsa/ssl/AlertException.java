// Stand-in for the crypto toolkit's AlertException (outside code we do not have).
package com.rsa.ssl;

/**
 * Thrown when the handshake must end with an alert, e.g. an untrusted peer certificate.
 */
public class AlertException extends SSLException
{
    public AlertException(String message)
    {
        super(message);
    }
}
