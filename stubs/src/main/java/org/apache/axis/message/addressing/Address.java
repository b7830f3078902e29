/*
 * Stands in for org.apache.axis.message.addressing.Address of the Apache Axis 1 WS-Addressing
 * add-on, which no Maven registry serves: the address URI of an endpoint reference, kept as its
 * string. Only the members the project calls.
 */
package org.apache.axis.message.addressing;

public class Address
{
    private final String m_uri;

    public Address(String uri)
    {
        if (uri == null)
            throw new IllegalArgumentException("address is null");
        m_uri = uri.trim();
    }

    public String toString()
    {
        return m_uri;
    }

    public boolean equals(Object o)
    {
        return o instanceof Address && ((Address) o).m_uri.equals(m_uri);
    }

    public int hashCode()
    {
        return m_uri.hashCode();
    }
}
