// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.ssl;

import javax.net.ssl.SSLContext;

/** Lists of cipher suites. */
public final class CipherSuiteLists
{
    private CipherSuiteLists()
    {
    }

    /** The suites the JDK enables by default, named as JSSE names them. */
    public static CipherSuite[] All_Ciphers()
    {
        String[] names;
        try
        {
            names = SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites();
        }
        catch (Exception e)
        {
            names = new String[0];
        }
        CipherSuite[] cs = new CipherSuite[names.length];
        for (int i = 0; i < names.length; i++)
            cs[i] = new CipherSuite(names[i], names[i]);
        return cs;
    }
}
