// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj.cert;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/** A distinguished name; equal names have equal canonical forms. */
public class X500Name
{
    /** Attribute types for getAttribute. */
    public static final int COMMON_NAME = 0;
    public static final int COUNTRY_NAME = 1;
    public static final int LOCALITY_NAME = 2;
    public static final int STATE_NAME = 3;
    public static final int ORGANIZATION_NAME = 4;
    public static final int ORGANIZATIONAL_UNIT_NAME = 5;
    private static final String[] TYPES = { "CN", "C", "L", "ST", "O", "OU" };

    private final X500Principal m_name;

    public X500Name(String name)
    {
        this(new X500Principal(name));
    }

    X500Name(X500Principal name)
    {
        m_name = name;
    }

    public X500Principal getPrincipal()
    {
        return m_name;
    }

    /** The (most specific) attribute of the type, or null. */
    public AttributeValueAssertion getAttribute(int type)
    {
        try
        {
            LdapName n = new LdapName(m_name.getName());
            for (int i = n.size() - 1; i >= 0; i--)
            {
                Rdn rdn = n.getRdn(i);
                if (rdn.getType().equalsIgnoreCase(TYPES[type]))
                    return new AttributeValueAssertion(rdn.getValue().toString());
            }
        }
        catch (Exception e)
        {
            // no such attribute
        }
        return null;
    }

    public boolean equals(Object o)
    {
        return o instanceof X500Name && ((X500Name) o).m_name.equals(m_name);
    }

    public int hashCode()
    {
        return m_name.hashCode();
    }

    public String toString()
    {
        return m_name.getName();
    }
}
