package com.bradetec.net.http;

import java.net.URLConnection;

/**
 * The result of one outbound HTTP request: the status code (or one of the internal codes 610
 * internal error, 611 request not written), its message, and the connection the response is read
 * from.
 */
public class HttpResponseInfo
{
    private int m_responseCode;
    private String m_responseMessage;
    private URLConnection m_connection;
    /**
     * False whichever constructor is used; only the setter changes it.
     */
    private boolean m_responseReceived = false;

    /**
     * Message and connection stay null, as suits the internal codes where there may be nothing to
     * read from.
     */
    public HttpResponseInfo(int responseCode)
    {
        m_responseCode = responseCode;
    }

    public HttpResponseInfo(int responseCode, String responseMessage, URLConnection connection)
    {
        m_responseCode = responseCode;
        m_responseMessage = responseMessage;
        m_connection = connection;
    }

    public int getResponseCode() { return m_responseCode; }
    public void setResponseCode(int code) { m_responseCode = code; }

    public String getResponseMessage() { return m_responseMessage; }
    public void setResponseMessage(String message) { m_responseMessage = message; }

    public URLConnection getConnection() { return m_connection; }
    public void setConnection(URLConnection connection) { m_connection = connection; }

    /** True once a standard HTTP response has come back. */
    public boolean isResponseReceived() { return m_responseReceived; }
    public void setResponseReceived(boolean received) { m_responseReceived = received; }
}
