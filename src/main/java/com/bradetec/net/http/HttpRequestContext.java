package com.bradetec.net.http;

import progress.message.msg.IMgram;

/**
 * The outcome of one request handed to the broker: its lock (status and message) and the reply
 * message, if any.
 */
public class HttpRequestContext
{
    private final HttpLock m_lock;
    /**
     * Null until setMgram is called; a request that produced no reply leaves it null.
     */
    private IMgram m_mgram;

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
