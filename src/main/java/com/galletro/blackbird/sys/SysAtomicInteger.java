/*
 * Wraps a public int counter whose increment and decrement lock on the inherited sync object when
 * the threaded flag is set; both return this so calls chain, e.g. create(true,
 * 0).increment().increment() leaves value at 2. Reading value takes no lock.
 */
package com.galletro.blackbird.sys;

public final class SysAtomicInteger extends SysAtomicVariable {
    public int value;

    private SysAtomicInteger(boolean isThreaded, int value) {
        super(true);
        this.value = value;
    }

    public static SysAtomicInteger create(boolean isThreaded, int value) {
        return new SysAtomicInteger(isThreaded, value);
    }

    public final SysAtomicInteger increment() {
        if (this.isThreaded) { 
            synchronized (syncObject) {
                ++value;
            }
        } else
            ++value;
        return this;
    }

    public final SysAtomicInteger decrement() {
        if (this.isThreaded) {
            synchronized (syncObject) {
                --value;
            }
        } else
            --value;
        return this;
    }
}
