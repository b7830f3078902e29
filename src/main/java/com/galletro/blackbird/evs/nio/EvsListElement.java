/*
 * Base for linkable list nodes in this package, built with the EVS configuration.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.sys.SysListElement;

abstract class EvsListElement extends SysListElement {

    EvsListElement() {
        super(EvsConfig.getConfig());
    }
}
