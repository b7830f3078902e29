// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.ssl;

/** A record compression method (the JDK's SSL uses none, so sockets report null). */
public class CompressionMethod
{
    private final String m_name;

    public CompressionMethod(String name)
    {
        m_name = name;
    }

    public String getCompressionMethodName()
    {
        return m_name;
    }
}
