// Stand-in for the management framework's ProxyRuntimeException (outside code we do not have).
package com.bradetec.mf.mgmtapi.runtime;

/**
 * Raised by a runtime proxy when the call to the component failed; the failure is the cause.
 */
public class ProxyRuntimeException extends RuntimeException
{
    public ProxyRuntimeException(Exception cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
