/*
 * Base class for this package's I/O objects: it builds the SysObject from this package's config,
 * sets the default trace prefix, and reads two trace-level properties, and the boolean constructor
 * also sets threaded.
 */
package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysObject;

abstract class IOObject extends SysObject
{
  IOObject()
  {
    super(IOConfig.getConfig());

    setDefaultTracePrefix();

    trace.updateLevelFromProperty(SysConfig.getProperties(), "bb.io.trace");
    trace.updateLevelFromProperty(SysConfig.getProperties(), "bb.io.evs.trace");
  }

  IOObject(boolean threaded)
  {
    this();
    this.threaded = threaded;
  }
}
