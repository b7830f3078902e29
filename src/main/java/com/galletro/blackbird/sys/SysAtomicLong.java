/*
 * Wraps a public long counter; create passes its threaded flag to the base, so increment and
 * decrement lock the inherited sync object only when threaded. Both return this for chaining, e.g.
 * create(false, 5).decrement() leaves 4. Reading value takes no lock.
 */
package com.galletro.blackbird.sys;

public final class SysAtomicLong extends SysAtomicVariable {
    public long value;

    private SysAtomicLong(boolean isThreaded, long value) {
        super(isThreaded);
        this.value = value;
    }

    public static SysAtomicLong create(boolean isThreaded, long value) {
        return new SysAtomicLong(isThreaded, value);
    }

    public final SysAtomicLong increment() {
        if (this.isThreaded) { 
            synchronized (syncObject) {
                ++value;
            }
        } else
            ++value;
        return this;
    }

    public final SysAtomicLong decrement() {
        if (this.isThreaded) {
            synchronized (syncObject) {
                --value;
            }
        } else
            --value;
        return this;
    }
}
