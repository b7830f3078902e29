/*
 * Timestamp action with type code 3, carrying a time-to-live and a required-timestamp flag.
 */
package com.bradetec.ws.security.action;

/**
 * Holds basic timestamps configuration.
 *
 */
public class Timestamp extends AbstractAction implements Action
{
    public int getType()
    {
        return 3;
    }

    public Timestamp()
    {
        super();
    }

    public Timestamp( long age )
    {
        // This constructor keeps the default 2002 version; the other constructors leave the
        // time-to-live at zero.
        this.m_ttl = age;
    }

    public Timestamp( int spVersion )
    {
        super( spVersion );
    }

    public long getTTL()
    {
        return this.m_ttl;
    }

    public void requireTimestamp()
    {
        m_timestampRequired = true;
    }

    private long m_ttl;
    private boolean m_timestampRequired = false;
}
