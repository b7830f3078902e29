/*
 * Holds the threaded flag and, only when threaded, the lock object.
 */
package com.galletro.blackbird.sys;

abstract class SysAtomicVariable {
    Object syncObject;
    boolean isThreaded;

    SysAtomicVariable(boolean isThreaded) {
        this.isThreaded = isThreaded;
	if (isThreaded) syncObject = new Object();
    }
}
