/*
 * List head for this package's queues, built with the EVS configuration; create allocates a new
 * one.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.sys.SysListHead;

class EvsListHead extends SysListHead {

    EvsListHead() {
        super(EvsConfig.getConfig());
    }

    static EvsListHead create() {
        return new EvsListHead();
    }
}
