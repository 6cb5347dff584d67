package com.bradetec.mq.mgmtapi.config.constants;

/**
 * Constants of the Acceptor Tcps configuration type, implemented by its generated bean base. The
 * bean's accessors name their attributes directly.
 */
public interface IAcceptorTcpsConstants
{
    /** The acceptor type value is the fixed string "TCPS" for this configuration type. */
    static final String ACCEPTOR_TYPE_FIXED = "TCPS";
}
