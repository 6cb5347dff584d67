package com.bradetec.net.http;

import progress.message.msg.IMgram;

/**
 * Outcome of a request sent to the broker: the lock with its status and the
 * reply mgram, if any.
 */
public class HttpRequestContext
{
    private final HttpLock m_lock;
    /**
     * Null until setMgram is called, and stays null when no reply came.
     */
    private IMgram m_mgram = null;

    public HttpRequestContext(HttpLock lock)
    {
        m_lock = lock;
    }

    public HttpLock getHttpLock()
    {
        return m_lock;
    }

    public IMgram getMgram()
    {
        return m_mgram;
    }

    public void setMgram(IMgram mgram)
    {
        m_mgram = mgram;
    }
}
