package com.bradetec.security.pass.client;

/**
 * A user known to an external authentication source: its name, password and groups.
 */
public interface IPasswordUser
{
    public String getName();

    public byte[] getPassword();

    public String[] getGroups();
}
