package com.bradetec.blackbird.http.impl;

import java.util.StringTokenizer;

/**
 * One HTTP header; repeated headers of a name are merged into one, values separated by ", ".
 */
public final class HTTPHeader
{
    private final String m_name;
    private String m_value;

    public HTTPHeader(String name, String value)
    {
        m_name = name;
        m_value = value;
    }

    public String getHeaderName() { return m_name; }

    public String getHeaderValue() { return m_value; }

    /** A continuation line of the value. */
    public void appendToHeaderValue(String more)
    {
        // A continuation line is joined to the value with one space.
        m_value = m_value + " " + more;
    }

    /** This header with the other's value added; returns this. */
    public HTTPHeader addHeaderValue(HTTPHeader other)
    {
        // The value order is kept, with this header's value first. Returning this lets calls
        // chain.
        m_value = m_value + ", " + other.getHeaderValue();
        return this;
    }

    /** True when one of the comma-separated values equals the token (case ignored). */
    public boolean containsToken(String token)
    {
        // Empty items are skipped, so "a,,b" gives a and b. Commas inside quotes split too.
        // "keep-alive, Close" contains "close".
        StringTokenizer st = new StringTokenizer(m_value, ",");
        while (st.hasMoreTokens())
            if (st.nextToken().trim().equalsIgnoreCase(token))
                return true;
        return false;
    }

    public String toString() { return m_name + ": " + m_value; }
}
