// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj;

/** The toolkit's certificate environment; here it holds nothing. */
public class CertJ
{
    public CertJ()
    {
    }
}
