package com.bradetec.mq.common.runtime;

/**
 * Opaque handle on one message the broker holds, as returned inside an IMessageHeader. The client
 * passes it back to fetch, search for or remove that message; only the broker's
 * RuntimeDataFactory reads what it holds.
 */
public interface IMessageHeaderToken
{
}
