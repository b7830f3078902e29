package com.bradetec.blackbird;

/**
 * The version of the network layer: that of the messaging client it ships with.
 */
public final class Version
{
    private Version() {}

    /** major.minor.point.patch.build, as in "7.6.2.0.120". */
    public static final String getFullVersion()
    {
        // Reads the five parts from the client library's Version class on every call and joins
        // them with dots.
        return progress.message.zclient.Version.getMajorVersion() + "."
            + progress.message.zclient.Version.getMinorVersion() + "."
            + progress.message.zclient.Version.getPointVersion() + "."
            + progress.message.zclient.Version.getPatchId() + "."
            + progress.message.zclient.Version.getBuildNumber();
    }
}
