package com.bradetec.sdf;

import java.io.IOException;

/**
 * A file a diagnosed subsystem dumps its state to.
 */
public interface IStateWriter
{
    public String getFilePath();

    public void write(String message) throws IOException;

    public void writeln(String message) throws IOException;

    public void writeln() throws IOException;

    public void close();
}
