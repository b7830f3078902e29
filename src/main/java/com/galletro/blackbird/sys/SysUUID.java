package com.galletro.blackbird.sys;

import java.util.UUID;

/**
 * Random unique identifiers, used to name multi-connections.
 */
public final class SysUUID
{
    private final UUID uuid;

    private SysUUID(UUID uuid)
    {
        this.uuid = uuid;
    }

    public static SysUUID randomUUID()
    {
        // A version 4 UUID from a cryptographically strong random generator.
        return new SysUUID(UUID.randomUUID());
    }

    public String toString()
    {
        // The standard 36-character hyphenated hex form.
        return uuid.toString();
    }
}
