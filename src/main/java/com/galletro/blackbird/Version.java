/*
 * Holds the product's version numbers and names as constants and exposes them through static
 * getters. Running main prints the major, minor-with-point, patch and build values one per line.
 */
package com.galletro.blackbird;

public final
class Version
{

  static final short MAJOR_VERSION = 8;
  static final byte MINOR_VERSION = 5;
  static final byte PATCH_VERSION = 0;
  static final byte POINT_VERSION = 1;
  static final int BUILD_NUMBER = 226;
  static final String PRODUCT_NAME = "Blackbird";
  static final String RELEASE_NAME = "8.5.1";
  /**
   * The empty string forces string concatenation, so each '.' is appended as text instead of being
   * added to the number as a char. The result is 8.5.1.0.226, with POINT placed before PATCH to
   * match RELEASE_NAME.
   */
  static final String FULL_VERSION =
      Version.MAJOR_VERSION + "" + '.' +
      Version.MINOR_VERSION + "" + '.' +
      Version.POINT_VERSION + "" + '.' + 
      Version.PATCH_VERSION + "" + '.' +
      Version.BUILD_NUMBER;

  public static final short getMajorVersion() { return MAJOR_VERSION; }
  public static final byte getMinorVersion() { return MINOR_VERSION; }
  public static final int getPatchVersion() { return PATCH_VERSION; }
  public static final int getBuildNumber() { return BUILD_NUMBER; }

  public static final String getReleaseName() {
    return RELEASE_NAME;
  }

  public static final String getFullVersion() {
    return Version.FULL_VERSION;
  }
    
  public static final void main(String[] args) {
    System.out.println("MAJOR_VERSION=" + Version.getMajorVersion());
    // Prints the minor and point parts together, here as 5.1.
    System.out.println("MINOR_VERSION=" + Version.MINOR_VERSION + "." + Version.POINT_VERSION);
    System.out.println("PATCH_VERSION=" + Version.getPatchVersion());
    System.out.println("BUILD_NUMBER=" + Version.getBuildNumber());
  }
}
