package com.bradetec.security.pass.client;

import java.security.Principal;

/**
 * A user known to an external authentication source: its name, password and groups. The broker's
 * trust manager hands it out as the authenticated principal.
 */
public interface IPasswordUser extends Principal
{
    public String getName();

    /**
     * Bytes rather than a String, as authenticate returns it the way the broker keeps it.
     */
    public byte[] getPassword();

    public String[] getGroups();
}
