package com.bradetec.ws.security.action;

/**
 * Parent object for all WS-SecurityPolicy 2005 parts of the Actions model.
 *
 */
public abstract class SP2005 implements SPVersion
{
    /**
     * Fixed answer that marks every subclass as a WS-SecurityPolicy 2005 part.
     */
    public boolean isSP2002()
    {
        return false;
    }

    public boolean isSP2005()
    {
        return true;
    }
}
