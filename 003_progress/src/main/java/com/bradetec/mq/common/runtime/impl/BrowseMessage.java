package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IMessage;

import java.io.Serializable;

/**
 * A browsed message with its payload: the message's mgram written out by the broker's mgram
 * converter, as bytes a client can turn back into a message.
 */
public class BrowseMessage implements IMessage, Serializable
{
    static final long serialVersionUID = -6448503379427624517L;

    private byte[] m_mgram;

    BrowseMessage(byte[] mgram)
    {
        // Keeps the caller's array as given, and getMgramBytes returns that same array.
        m_mgram = mgram;
    }

    public byte[] getMgramBytes()
    {
        return m_mgram;
    }
}
