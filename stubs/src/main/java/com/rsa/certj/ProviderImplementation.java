// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj;

/** The working object of a Provider, bound to one certificate environment. */
public class ProviderImplementation
{
    private final CertJ m_certJ;
    private final String m_name;

    public ProviderImplementation(CertJ certJ, String name) throws InvalidParameterException
    {
        if (name == null)
            throw new InvalidParameterException("Provider name is null");
        m_certJ = certJ;
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public CertJ getCertJ()
    {
        return m_certJ;
    }
}
