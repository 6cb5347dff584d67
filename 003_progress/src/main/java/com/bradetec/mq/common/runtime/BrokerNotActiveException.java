package com.bradetec.mq.common.runtime;

import com.bradetec.mf.common.MFException;

/**
 * Thrown by a management operation that needs an active broker when the broker is not active
 * (for example a standby broker of a fault-tolerant pair).
 */
public class BrokerNotActiveException extends MFException
{
    public BrokerNotActiveException()
    {
        // Fixed text; the exception carries no detail beyond its type.
        super("The broker is not active");
    }
}
