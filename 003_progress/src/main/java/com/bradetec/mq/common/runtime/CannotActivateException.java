package com.bradetec.mq.common.runtime;

import com.bradetec.mf.common.MFException;

/**
 * Thrown by the management request to activate a standby broker when it cannot be activated. The
 * error id is one of the broker's own codes: 1 the broker is not waiting to be activated, 2
 * unspecified, 3 the broker's state cannot be recovered.
 */
public class CannotActivateException extends MFException
{
    private final int m_errorId;

    public CannotActivateException(int errorId)
    {
        // Ids other than 1 and 3, including 2, share the generic text; getErrorId still returns
        // the exact code.
        super(errorId == 1 ? "The broker is not waiting to be activated"
              : errorId == 3 ? "The broker cannot be activated: its state is not recoverable"
              : "The broker cannot be activated");
        m_errorId = errorId;
    }

    public int getErrorId()
    {
        return m_errorId;
    }
}
