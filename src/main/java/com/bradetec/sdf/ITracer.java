package com.bradetec.sdf;

import java.io.IOException;

/**
 * A trace file of a diagnosed subsystem.
 */
public interface ITracer
{
    String getFilePath();

    void trace( String message, boolean addTimestamp ) throws IOException;

    void trace( String message, Throwable ex, boolean addTimestamp ) throws IOException;

    void close();
}
