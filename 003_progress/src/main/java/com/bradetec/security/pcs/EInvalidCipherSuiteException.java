package com.bradetec.security.pcs;

import progress.message.client.ESecurityGeneralException;

/**
 * A cipher suite that cannot be used: unknown algorithm, bad key size, provider failure, or
 * suite information that cannot be read or sent.
 */
public class EInvalidCipherSuiteException extends ESecurityGeneralException
{
    public EInvalidCipherSuiteException(String message)
    {
        super(message);
    }

    public EInvalidCipherSuiteException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
