package com.bradetec.ws.security.action;

/**
 * One security action a policy alternative requires. getType() tells the kind: 1 signature,
 * 2 encryption, 3 timestamp, 4 supporting token, 5 transport binding.
 */
public interface Action extends SPVersion
{
    public int getType();

    public int getSPVersion();

    public boolean isRequired();

    /**
     * Takes no argument: once set, this interface offers no way to clear it.
     */
    public void setRequired();
}
