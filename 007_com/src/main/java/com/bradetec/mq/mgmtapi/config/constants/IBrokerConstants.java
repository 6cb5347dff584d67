package com.bradetec.mq.mgmtapi.config.constants;

import java.math.BigDecimal;

/**
 * Constants of the broker configuration type. The notify factors are fractions of a full log or
 * dead message queue, stored as BigDecimal like the bean's other decimal attributes; they are the
 * same defaults the broker's Config falls back to (0.5 and 0.85).
 */
public interface IBrokerConstants
{
    /**
     * Built from strings so the values stay exact; new BigDecimal(0.85) from a double would not be
     * exactly 0.85.
     */
    static final BigDecimal RECOVERY_LOG_NOTIFY_FACTOR_DEFAULT = new BigDecimal("0.5");

    static final BigDecimal DMQ_NOTIFY_FACTOR_DEFAULT = new BigDecimal("0.85");
}
