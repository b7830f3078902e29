// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj.cert;

/** The base of the toolkit's certificate revocation lists. */
public abstract class CRL implements Cloneable
{
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
