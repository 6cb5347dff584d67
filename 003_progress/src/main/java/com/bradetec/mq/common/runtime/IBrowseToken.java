package com.bradetec.mq.common.runtime;

/**
 * Opaque handle on a browser the broker keeps open for a management client: a durable
 * subscription browser or a routing queue browser. The client passes it back to get the next
 * batch of messages, to trim them or to close the browser; only the broker's RuntimeDataFactory
 * reads what it holds.
 */
public interface IBrowseToken
{
}
