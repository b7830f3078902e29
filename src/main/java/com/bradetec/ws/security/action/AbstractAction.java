/*
 * Base for actions that records which policy version they follow and whether they are mandatory;
 * the version defaults to 2002, and the required flag cannot be cleared once set.
 */
package com.bradetec.ws.security.action;

/**
 * Abstract class that SP 2002 and SP 2005 actions should extend. 
 */
public abstract class AbstractAction implements Action
{
    public AbstractAction()
    {
        super();
    }

    public AbstractAction( int spVersion )
    {
        super();

        // Any value other than 2005 leaves the default of 2002.
        if ( spVersion == 2005 ) {
            m_spVersion = spVersion;  
        }
    }

    public int getSPVersion()
    {
        return m_spVersion;
    }

    public boolean isSP2002()
    {
        return m_spVersion == 2002;
    }

    public boolean isSP2005()
    {
        return m_spVersion == 2005;
    }

    public boolean isRequired()
    {
        return m_required;
    }

    public void setRequired()
    {
        m_required = true;
    }

    private int m_spVersion = 2002;
    private boolean m_required = false;

}
