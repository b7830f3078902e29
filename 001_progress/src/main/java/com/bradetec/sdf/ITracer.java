package com.bradetec.sdf;

import java.io.IOException;

/**
 * A trace file of a diagnosed subsystem.
 */
public interface ITracer
{
    public String getFilePath();

    public void trace(String message, boolean addTimestamp) throws IOException;

    public void trace(String message, Throwable ex, boolean addTimestamp) throws IOException;

    public void close();
}
