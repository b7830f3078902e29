/*
 * Common base for the multi-connection classes: each gets a SysObject built from IOMultiConfig,
 * with trace levels updated from the bb.io.trace and bb.io.multi.trace properties.
 */
package com.galletro.blackbird.io.multi;

import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysObject;

abstract class IOMultiObject
    extends SysObject
{

    /**
     * Constructor.
     */
    IOMultiObject()
    {
        // Super.
        super(IOMultiConfig.getConfig());

        // Setup.
        setDefaultTracePrefix();
        trace.updateLevelFromProperty(SysConfig.getProperties(), "bb.io.trace");
        trace.updateLevelFromProperty(SysConfig.getProperties(), "bb.io.multi.trace");
    }

    /**
     * Constructor.
     */
    IOMultiObject(boolean threaded)
    {
        this();
        // Runs the full default setup first, then records threaded in the inherited field that
        // subclasses read, for example when IOMultiConnectionHandshaker creates its EVS ports.
        this.threaded = threaded;
    }

}
