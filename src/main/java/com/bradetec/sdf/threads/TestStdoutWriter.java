/*
 * Implements IStateWriter by printing each line to standard output instead of a file, so there is
 * no path to report and nothing to release on close.
 */
package com.bradetec.sdf.threads;

import com.bradetec.sdf.IStateWriter;

import java.io.IOException;

class TestStdoutWriter implements IStateWriter
{
    /**
     * Prints without a line break, so several write calls can build one line before a writeln ends
     * it.
     */
    public void write(String line) throws IOException
    {   
        System.out.print(line);
    }


    public void writeln(String line) throws IOException
    {
        System.out.println(line);
    }

    public void writeln()
        throws IOException
    {
        System.out.println();
    }

    public String getFilePath()
    {
        return null;
    }

    public void close()
    {
        //  nothing to do
    }
}
