package com.bradetec.blackbird.http.impl;

import java.util.LinkedList;

/**
 * FIFO of HTTP messages (e.g. the requests pipelined on a connection).
 */
public final class HTTPMessageQueue
{
    /**
     * Raw list; only HTTPMessage objects are added, so the casts below hold.
     */
    private final LinkedList m_messages = new LinkedList();

    public void addMessage(HTTPMessage message)
    {
        m_messages.addLast(message);
    }

    public HTTPMessage getFirst()
    {
        // null when empty rather than an exception; removeFirst does the same.
        return m_messages.isEmpty() ? null : (HTTPMessage) m_messages.getFirst();
    }

    public HTTPMessage removeFirst()
    {
        return m_messages.isEmpty() ? null : (HTTPMessage) m_messages.removeFirst();
    }

    public boolean isEmtpy()
    {
        return m_messages.isEmpty();
    }

    public int size()
    {
        return m_messages.size();
    }

    public String toString()
    {
        return "HTTPMessageQueue[" + m_messages.size() + "]";
    }
}
