package com.bradetec.mf.framework.directory;

/**
 * Marks the component that hosts a directory service able to run as a fault-tolerant pair.
 */
public interface IFaultTolerantDS
{
}
