/*
 * Package-private base for link objects. Its constructor binds each instance to the package's
 * shared configuration, sets the trace prefix, and updates the trace level from the
 * "bb.nwlink.trace" entry in SysConfig's properties.
 */
package com.galletro.blackbird.nwlink;

import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysObject;

abstract class NwLinkObject extends SysObject {
    NwLinkObject() {
        super(NwLinkConfig.getConfig());
        setDefaultTracePrefix();
        trace.updateLevelFromProperty(SysConfig.getProperties(), "bb.nwlink.trace");
    }
}
