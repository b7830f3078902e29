// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj;

/** A plug-in of the certificate environment (a database, for instance), made by instantiate. */
public abstract class Provider
{
    private final int m_type;
    private final String m_name;

    public Provider(int type, String name) throws InvalidParameterException
    {
        if (name == null)
            throw new InvalidParameterException("Provider name is null");
        m_type = type;
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public int getType()
    {
        return m_type;
    }

    public abstract ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException;
}
