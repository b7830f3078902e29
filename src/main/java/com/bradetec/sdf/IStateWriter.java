package com.bradetec.sdf;

import java.io.IOException;

/**
 * Where a diagnosed subsystem writes a dump of its state.
 */
public interface IStateWriter
{
    void write( String text ) throws IOException;

    void writeln( String line ) throws IOException;

    void writeln() throws IOException;

    /**
     * @return the file written to, or null when the writer writes to no file
     */
    String getFilePath();

    /**
     * The caller must close the writer; WriterUtil.writeFooter does not close it.
     */
    void close();
}
