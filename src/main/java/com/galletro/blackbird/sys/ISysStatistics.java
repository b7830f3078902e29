/*
 * Declares starting a dump at an int level, and stopping it.
 */
package com.galletro.blackbird.sys;

public interface ISysStatistics {
    public abstract void startDump(int lev) throws IllegalStateException;
    public abstract void stopDump();
}
