package com.galletro.blackbird.pdu;

import com.galletro.blackbird.sys.SysConfig;

/**
   <P>
   Module configuration.
   <P>
   Does not inherit PDUObject as it is called from there.
**/
public abstract class PDUConfig
  extends
    SysConfig
  {
  public final static String PACKAGE_NAME =
      "COM.PROGRESS.BLACKBIRD.PDU";

  /**
   * Built lazily on the first getConfig call and rebuilt after flushConfig.
   */
  private static PackageConfig config = null;

  /**
   * No synchronization, so two threads arriving first may each create a config; the last
   * assignment wins.
   */
  static PackageConfig getConfig()
    { if (config == null) config = PackageConfig.create(PACKAGE_NAME);
      return config;
    }

  /**
   * The next getConfig call creates a fresh config for PACKAGE_NAME.
   */
  public static void flushConfig()
    { config = null; }
  }
