/*
 * Base for outgoing HTTP requests built from a message. Headers are gathered in a Hashtable by the
 * setProperty overloads and setAuthorization, and each subclass turns a message into the actual
 * request in buildRequest.
 */
package com.bradetec.net.http;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import progress.message.msg.IMgram;

/**
 * Class to wrap an HttpRequest and give it the common methods of the Mgram2Http
 * parent
 *
 *
 */
public abstract class HttpOutRequest extends Mgram2Http {
    protected Hashtable m_properties = null;
    private String m_authUser;
    private String m_authPassword;

    public HttpOutRequest () {
        m_properties = new Hashtable();
    }

    public String getAuthUser() {
        return m_authUser;
    }

    /**
     * Remembers the user and stores the key from HttpHelper.makeBasicAuthKey as the Authorization
     * header.
     */
    public void setAuthorization(String user, String password)
    throws UnsupportedEncodingException {
        m_authUser = user;
        String key = HttpHelper.makeBasicAuthKey(user, password);
        setProperty("Authorization", key);
    }

    public Hashtable getProperties() {
        return m_properties;
    }

    /**
     * A repeated key replaces the earlier value; Hashtable rejects null keys and values with
     * NullPointerException.
     */
    public void setProperty(String key, String value) {
        m_properties.put(key, value);
    }

    /**
     * Non-string values are stored as text: decimal digits, or "true"/"false".
     */
    public void setProperty(String key, boolean value) {
        m_properties.put(key, String.valueOf(value));
    }

    public void setProperty(String key, long value) {
        m_properties.put(key, Long.toString(value));
    }
    public void setProperty(String key, int value) {
        m_properties.put(key, Integer.toString(value));
    }

    public abstract void buildRequest(IMgram mgram, HttpOutboundHandler httpOutboundHandler)
    throws MessageHandlingException;

}
