// Stand-in for the management framework's ProxyRuntimeException (outside code we do not have).
package com.bradetec.mf.mgmtapi.runtime;

public class ProxyRuntimeException extends RuntimeException
{
    public ProxyRuntimeException(String message)
    {
        super(message);
    }
}
