// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.jsafe;

import java.security.SecureRandom;

/** A random number generator; autoseed seeds it from the system. */
public class JSAFE_SecureRandom
{
    private final SecureRandom m_random = new SecureRandom();

    public void autoseed()
    {
        m_random.nextBytes(new byte[8]);
    }

    /** The JDK generator behind this one. */
    public SecureRandom getJDKRandom()
    {
        return m_random;
    }
}
