package progress.message.zclient;

//
// Number indicating version of session protocol and message
// headers.  If the encoding of any session-layer messages
// is changed, or the layouts of the message headers changed,
// the version number should be incremented.
//
public final class Version
{
  /**
   * A byte, so this value cannot exceed 127.
   */
  static final byte SESSION_VER = 32;

  //
  // Current major version of SonicMQ.
  //
  static final short MAJOR_VERSION = 8;

  //
  // Current minor version of SonicMQ.
  //
  static final byte MINOR_VERSION = 5;
    
  //
  // Current point version of SonicMQ.
  //
  static final byte POINT_VERSION = 1;

  //
  // Current patch id of this particular SonicMQ release.
  //
  static final int PATCH_ID = 22;

  //
  // this is the device specific version number
  //
  static final int BUILD_NUMBER = 548;

  //
  // this is the revision number of the code
  //
  static final int REVISION_NUMBER = 7526;

  //
  // Current SonicMQ release name.
  //
  static String    RELEASE_NAME = "8.5.1.22";

  //
  // Absolute broker database version
  //
  static final int ABS_BROKER_DB_VERSION = 702000; 

  //
  // Broker database version relative to its target
  // persistence database (which is specified within
  // the broker database).
  //
  static final int REL_BROKER_DB_VERSION = 0; 

  public static void main(String [] args)
  {
    System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
    // Minor and point versions are printed together as "5.1".
    System.out.println("MINOR_VERSION=" + MINOR_VERSION + "." + POINT_VERSION);
    System.out.println("PATCH_ID=" + PATCH_ID);
    System.out.println("BUILD_NUMBER=" + BUILD_NUMBER);
    System.out.println("REVISION=" + REVISION_NUMBER);
  }
    

  public static short getMajorVersion()
  {
    return MAJOR_VERSION;
  }

    
  /**
   * Widens the byte constant to short without changing its value.
   */
  public static short getMinorVersion()
  {
    return MINOR_VERSION;
  }

    
  public static short getPointVersion()
  {
    return POINT_VERSION;
  }


  public static int getPatchId()
  {
    return PATCH_ID;
  }

    
  /**
   * Truncates to short, so build numbers above 32767 would come out negative.
   */
  public static short getBuildNumber()
  {
    return (short) BUILD_NUMBER;
  }


  public static int getRevisionNumber()
  {
    return REVISION_NUMBER;
  }

    
  public static String getReleaseName()
  {
    return RELEASE_NAME;
  }
}
