package com.bradetec.mf.common;

/**
 * Version of the management framework; the container and the Directory Service compare it when
 * a container reconciles its cache.
 */
public final class Version
{
    /**
     * Kept as short so VERSION_INFO can box them with Short.valueOf. The getters widen them to
     * int.
     */
    static final short MAJOR_VERSION = 8;
    static final short MINOR_VERSION = 5;
    static final short POINT_VERSION = 1;
    static final short BUILD_NUMBER = 226;
    static final String PRODUCT_NAME = "Management Framework";

    /** { major, minor, point, build }. */
    public static final Short[] VERSION_INFO = { Short.valueOf(MAJOR_VERSION), Short.valueOf(MINOR_VERSION),
                                                 Short.valueOf(POINT_VERSION), Short.valueOf(BUILD_NUMBER) };

    private Version()
    {
    }

    public static int getMajorVersion()
    {
        return MAJOR_VERSION;
    }

    public static int getMinorVersion()
    {
        return MINOR_VERSION;
    }

    public static int getPointVersion()
    {
        return POINT_VERSION;
    }

    /** "major.minor.point", e.g. "8.5.1". */
    public static String getReleaseName()
    {
        // The String operands make this concatenation, not addition: 8 + "." + 5 + "." + 1 gives
        // "8.5.1".
        return MAJOR_VERSION + "." + MINOR_VERSION + "." + POINT_VERSION;
    }

    /** E.g. "Release 8.5.1 Build Number 226". */
    public static String getVersionText()
    {
        // With the values above this gives "Release 8.5.1 Build Number 226".
        return "Release " + getReleaseName() + " Build Number " + BUILD_NUMBER;
    }

    public static String getProductName()
    {
        return PRODUCT_NAME;
    }
}
