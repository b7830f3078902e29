package com.bradetec.ws.security.action;

/**
 * Which WS-SecurityPolicy version (2002 or 2005) a part of the Actions model belongs to.
 */
public interface SPVersion
{
    /**
     * The Actions model knows only these two versions, 2002 and 2005.
     */
    public boolean isSP2002();

    public boolean isSP2005();
}
