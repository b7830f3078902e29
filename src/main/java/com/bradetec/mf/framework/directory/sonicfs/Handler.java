package com.bradetec.mf.framework.directory.sonicfs;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL handler for the sonicfs protocol, located by the JDK through its package name and the class
 * name Handler; it supplies no working connection.
 */
public class Handler extends URLStreamHandler
{
    public Handler()
    {
    }

    /**
     * Only prints a trace message; this does not override parseURL.
     */
    protected void paserURL(URL u, String spec, int start, int limit)
    {
        System.out.println("In parseURL");
    }

    /**
     * Prints a trace message and returns no connection.
     *
     * @param u the URL to connect to
     *
     * @return always <code>null</code>
     */
    @Override
    protected URLConnection openConnection(URL u)
    {
        System.out.println("In openConnection");
        // Callers get null instead of a connection, so URL.openConnection() on a sonicfs URL
        // yields null and any stream access on it fails.
        return null;
    }

}
