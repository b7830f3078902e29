package com.bradetec.blackbird.http;

import java.net.URI;

/**
 * An HTTP request; its response, once read, is attached to it.
 */
public interface IHTTPRequest extends IHTTPMessage
{
    public String getMethod();
    /**
     * For example, GET or POST.
     */
    public void setMethod(String method);
    public void setRequestURI(URI uri);
    public URI getRequestURI();
    public IHTTPResponse getResponse();
}
