package com.bradetec.mf.framework.util;

import java.util.HashMap;

/**
 * The versions of the containers a directory service serves, as they report them when they ping
 * or reconcile their caches, so that older containers get what they can read.
 */
public final class ContainerCompatibility
{
    private static final HashMap s_versions = new HashMap();

    private ContainerCompatibility()
    {
    }

    /** Records the version (major, minor, point, patch) of a container. */
    public static void addContainer(String containerID, Short major, Short minor, Short point, Short patch)
    {
        synchronized (s_versions)
        {
            // A repeated report replaces the recorded version, and a missing part counts as 0.
            s_versions.put(containerID, new short[] { value(major), value(minor), value(point), value(patch) });
        }
    }

    private static short value(Short s)
    {
        return s == null ? 0 : s.shortValue();
    }

    /**
     * True for a container of a release before 6, which reads blobs only whole; an unknown
     * container is taken to read them in chunks.
     */
    public static boolean isNonChunkingContainer(String containerID)
    {
        synchronized (s_versions)
        {
            short[] version = (short[])s_versions.get(containerID);
            // Only the major number is compared; e.g. 5.9 is non-chunking and 6.0 is not.
            return version != null && version[0] < 6;
        }
    }

    /**
     * True for a container that takes the config changes of one transaction in one batch (release
     * 2.1.1 and later); an unknown container is taken to be current.
     */
    public static boolean supportsV2_1_1BatchedConfigChanges(String containerID)
    {
        synchronized (s_versions)
        {
            short[] version = (short[])s_versions.get(containerID);
            if (version == null)
                return true;
            // Packs major, minor and point into one number, e.g. 2.1.1 gives 20101 and 2.0.9 gives
            // 20009. Patch is ignored, and the order holds only while minor and point stay below
            // 100.
            int release = version[0] * 10000 + version[1] * 100 + version[2];
            return release >= 20101;
        }
    }
}
