// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj.cert;

/** One attribute of a distinguished name (type=value). */
public class AttributeValueAssertion
{
    private final String m_value;

    AttributeValueAssertion(String value)
    {
        m_value = value;
    }

    public String getStringAttribute()
    {
        return m_value;
    }
}
