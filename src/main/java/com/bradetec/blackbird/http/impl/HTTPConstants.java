package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.http.client.HTTPClientFactory;

/**
 * Settings of the HTTP stack, read once from system properties (HTTP_DEBUG...,
 * HTTP_MAX_PIPELINE_REQUESTS, the NTLM domain and workstation properties of HTTPClientFactory).
 */
public final class HTTPConstants
{
    private HTTPConstants() {}

    /**
     * A security manager that forbids reading properties yields the default, instead of failing
     * class initialisation.
     */
    private static String property(String name, String def)
    {
        try
        {
            return System.getProperty(name, def);
        }
        catch (SecurityException e)
        {
            return def;
        }
    }

    /**
     * Only "true", in any case, gives true. Any other text or no property gives false.
     */
    public static final boolean DEBUG = Boolean.valueOf(property("HTTP_DEBUG", "false")).booleanValue();
    /**
     * HTTP_DEBUG also turns on the unexpected and lifecycle output, but not the performance
     * output.
     */
    public static final boolean DEBUG_UNEXPECTED = DEBUG || Boolean.valueOf(property("HTTP_DEBUG_UNEXPECTED", "false")).booleanValue();
    public static final boolean DEBUG_PERFORMANCE = Boolean.valueOf(property("HTTP_DEBUG_PERFORMANCE", "false")).booleanValue();
    public static final boolean DEBUG_LIFECYCLE = DEBUG || Boolean.valueOf(property("HTTP_DEBUG_LIFECYCLE", "false")).booleanValue();

    /** Requests that may be on the wire at once (1: no pipelining). */
    public static final int HTTP_MAX_PIPELINE_REQUESTS = Integer.parseInt(property("HTTP_MAX_PIPELINE_REQUESTS", "8"));

    /** The largest header block read or written. */
    public static final int MAX_HTTP_HEADER_BUFFER_SIZE = 16 * 1024;

    /** Default NTLM domain and workstation of users that name none. */
    public static final String HTTP_NTLM_AUTH_DOMAIN = property(HTTPClientFactory.HTTP_NTLM_AUTH_DOMAIN_PROP, null);
    /**
     * This is null when the property is not set.
     */
    public static final String HTTP_NTLM_AUTH_WORKSTATION = property(HTTPClientFactory.HTTP_NTLM_AUTH_WORKSTATION_PROP, null);

    /** True inside a browser (applet), where no credentials provider class is loaded. */
    public static final boolean HTTP_RUNNING_FROM_BROWSER = System.getSecurityManager() != null;
}
