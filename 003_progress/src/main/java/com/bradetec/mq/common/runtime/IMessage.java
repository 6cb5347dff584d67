package com.bradetec.mq.common.runtime;

/**
 * A whole message (header, properties and body) as the broker hands it to a management client
 * that browses with payload or fetches one message by its header token.
 */
public interface IMessage
{
}
