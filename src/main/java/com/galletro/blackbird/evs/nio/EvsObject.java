/*
 * Base for this package's objects: applies the EVS configuration and the default trace prefix,
 * then adjusts the trace level from the bb.evs.trace and bb.evs.nio.trace properties, in that
 * order, before the threaded flag is stored.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysObject;

abstract class EvsObject extends SysObject {

    EvsObject() {
        super(EvsConfig.getConfig());
        setDefaultTracePrefix();
        trace.updateLevelFromProperty(SysConfig.getProperties(), "bb.evs.trace");
        trace.updateLevelFromProperty(SysConfig.getProperties(), "bb.evs.nio.trace");
    }

    EvsObject(boolean threaded) {
        this();
        this.threaded = threaded;
    }
}
