package com.bradetec.sdf;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Helpers for state dumps: the instruction that produced a dump, a header and footer around it,
 * and exceptions as text.
 */
public final class WriterUtil implements IDiagnosticsConstants
{
    private WriterUtil()
    {
    }

    /**
     * @return "&lt;subsystem&gt; &lt;operation&gt; name=value ...", parameters sorted by name
     */
    public static String rebuildInstruction( IDiagnosticsProvider provider, String operation, HashMap params )
    {
        StringBuffer b = new StringBuffer(provider.getSubsystemName()).append(' ').append(operation);
        if (params != null)
        {
            // The parameters are copied into a TreeMap so they come out sorted: {b=2, a=1} gives
            // "sub op a=1 b=2". The keys must be comparable with each other.
            Iterator i = new TreeMap(params).entrySet().iterator();
            while (i.hasNext())
            {
                java.util.Map.Entry e = (java.util.Map.Entry) i.next();
                b.append(' ').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return b.toString();
    }

    /**
     * Writes the instruction and the time, and the comment when there is one.
     */
    public static void writeHeader( IStateWriter writer, String instruction, String comment ) throws IOException
    {
        writer.writeln("==== " + new Date() + " " + instruction);
        if (comment != null)
        {
            writer.writeln(comment);
        }
    }

    public static void writeFooter( IStateWriter writer, String comment ) throws IOException
    {
        // An empty line separates the dump from the footer.
        writer.writeln();
        if (comment != null)
        {
            writer.writeln(comment);
        }
        writer.writeln("==== end of dump");
    }

    public static String getExceptionAsString( Throwable t )
    {
        StringWriter s = new StringWriter();
        PrintWriter p = new PrintWriter(s);
        // The whole stack trace, causes included, as one string.
        t.printStackTrace(p);
        p.flush();
        return s.toString();
    }
}
