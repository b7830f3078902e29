// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.jsafe;

import java.security.PrivateKey;

/** A private key. */
public class JSAFE_PrivateKey
{
    private final PrivateKey m_key;

    public JSAFE_PrivateKey(PrivateKey key)
    {
        m_key = key;
    }

    /** The JDK key behind this one. */
    public PrivateKey getJDKKey()
    {
        return m_key;
    }
}
