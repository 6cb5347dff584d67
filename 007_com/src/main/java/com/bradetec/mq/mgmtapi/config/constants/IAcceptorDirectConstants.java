package com.bradetec.mq.mgmtapi.config.constants;

/**
 * Constants of the Acceptor Direct configuration type, implemented by its generated bean base. The
 * bean's accessors name their attributes directly, so no constant is declared here yet.
 */
public interface IAcceptorDirectConstants
{
}
