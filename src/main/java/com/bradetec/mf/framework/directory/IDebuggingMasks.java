package com.bradetec.mf.framework.directory;

/**
 * Trace mask bits of the directory service (16 startup, 128 reads, 256 notifications,
 * 1024 subscriptions); the classes that trace implement it.
 */
public interface IDebuggingMasks
{
}
