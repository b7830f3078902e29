package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.sys.SysConfig;

public abstract
class EvsConfig
extends SysConfig
{
  private static SysConfig.PackageConfig config;

  public static final String PACKAGE_NAME = "COM.PROGRESS.BLACKBIRD.EVS.NIO";

  /**
   * Created lazily and cached; not guarded by synchronisation.
   */
  static SysConfig.PackageConfig getConfig()
  {
    if (EvsConfig.config == null) {
      EvsConfig.config = SysConfig.PackageConfig.create(PACKAGE_NAME);
    }
    return EvsConfig.config;
  }

  //
  // USE WITH CARE!!
  //
  // This flushes the cached package configuration for the EVS package; it is
  // created again on the next call to getConfig.
  //
  public static void flushConfig()
  {
    EvsConfig.config = null;
  }
}
