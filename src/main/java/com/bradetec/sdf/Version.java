/*
 * Holds the SDF release numbers and name as package-visible constants and returns them through
 * static getters. main prints them to standard output, and with these values getVersionText
 * returns "Release 8.5.1 Build Number 226".
 */
package com.bradetec.sdf;

/**
 * SDF Version.
 */
public final class Version {

    static final short MAJOR_VERSION = 8;
    static final byte MINOR_VERSION = 5;
    static final byte POINT_VERSION = 1;
    static final int BUILD_NUMBER = 226;
    static final String PRODUCT_NAME = "SDF";
    /**
     * This field is not final, so code in the package can change the text getVersionText reports
     * without changing the numeric getters.
     */
    static String RELEASE_NAME = "8.5.1";

	public static void main( String[] args ){
		System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
		// Prints the minor and point numbers together, here "MINOR_VERSION=5.1".
		System.out.println("MINOR_VERSION=" + MINOR_VERSION + "." + POINT_VERSION);
		System.out.println("BUILD_NUMBER=" + BUILD_NUMBER);
	}

    public static String getVersionText () {
        return "Release " + RELEASE_NAME + " Build Number " + BUILD_NUMBER;
    }

    /**
     * obtain the major version number
     */
    public static int getMajorVersion()
    {
        return MAJOR_VERSION;
    }

    /**
     * obtain the minor version number
     */
    public static int getMinorVersion()
    {
        return MINOR_VERSION;
    }

    /**
     * obtain the point version
     */
    public static String getPointVersion()
    {
        // Returns the point number as text, "1" here, while the major and minor numbers are
        // returned widened to int.
        return Byte.toString(POINT_VERSION);
    }

    /**
     * obtain the build number
     */
    public static int getBuildNumber()
    {
        return BUILD_NUMBER;
    }

    /**
     * obtain the product name
     */
    public static String getProductName()
    {
        return PRODUCT_NAME;
    }

}
