// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.ssl;

/**
 * A cipher suite. The toolkit's cipher classes (com.rsa.ssl.ciphers.*) are subclasses naming the
 * standard (JSSE) suite they stand for.
 */
public class CipherSuite
{
    private final String m_name;
    private final String m_jsseName;

    public CipherSuite(String name, String jsseName)
    {
        m_name = name;
        m_jsseName = jsseName;
    }

    public String getCipherSuiteName()
    {
        return m_name;
    }

    /** The standard name JSSE knows the suite by. */
    public String getJSSEName()
    {
        return m_jsseName;
    }

    public String toString()
    {
        return m_name;
    }
}
