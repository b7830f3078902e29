package com.bradetec.ws.security.action;

/**
 * Parent object for all WS-SecurityPolicy 2002 parts of the Actions model.
 *
 */
public abstract class SP2002 implements SPVersion
{
    /**
     * Fixed answer that marks every subclass as a WS-SecurityPolicy 2002 part.
     */
    public boolean isSP2002()
    {
        return true;
    }

    public boolean isSP2005()
    {
        return false;
    }
}
