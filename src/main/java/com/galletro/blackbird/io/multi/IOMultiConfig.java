/*
 * Caches this package's SysConfig.PackageConfig in a static field. getConfig creates it from
 * PACKAGE_NAME on first use and returns the same object afterwards, and flushConfig clears the
 * cache so the next getConfig call creates a fresh one.
 */
package com.galletro.blackbird.io.multi;

import com.galletro.blackbird.sys.SysConfig;

public abstract class IOMultiConfig extends SysConfig
{
  //////////////////////////////////////////////////
  // Private members
  //////////////////////////////////////////////////

  private static SysConfig.PackageConfig config;

  //////////////////////////////////////////////////
  // Public members
  //////////////////////////////////////////////////

  public static final String PACKAGE_NAME = "COM.PROGRESS.BLACKBIRD.IO.MULTI";

  //////////////////////////////////////////////////
  // Public operations
  //////////////////////////////////////////////////

  static SysConfig.PackageConfig getConfig()
  {
    // Created only when the cache is empty, so repeated calls return the same object until
    // flushConfig runs.
    if(config == null) {
      config = SysConfig.PackageConfig.create(PACKAGE_NAME);
    }
    return config;
  }

  public static void flushConfig()
  {
    config = null; // next access will recreate it
  }
}
