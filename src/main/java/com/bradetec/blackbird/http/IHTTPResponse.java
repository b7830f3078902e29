package com.bradetec.blackbird.http;

/**
 * An HTTP response to a request.
 */
public interface IHTTPResponse extends IHTTPMessage
{
    /**
     * For example, 404, whose class is 4.
     */
    public short getStatusCode();
    /** The status class: 1 to 5 for 1xx to 5xx. */
    public int getStatusCodeClass();
    public void setStatusCode(short code);
    public String getReasonPhrase();
    public void setReasonPhrase(String phrase);
    public IHTTPRequest getHTTPRequest();
}
