package com.bradetec.sdf;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers for the state dump files: the header and footer of a dump and the text of exceptions.
 */
public final class WriterUtil implements IDiagnosticsConstants
{
    private WriterUtil()
    {
    }

    /** The instruction that asked for a dump, as "<subsystem> <operation> name=value ...". */
    public static String rebuildInstruction(IDiagnosticsProvider provider, String opname, HashMap params)
    {
        StringBuffer sb = new StringBuffer(provider.getSubsystemName()).append(' ').append(opname);
        if (params != null)
        {
            for (Iterator it = new TreeMap(params).entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry) it.next();
                sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }

    public static void writeHeader(IStateWriter writer, String instruction, String comment) throws IOException
    {
        writer.writeln("==== " + new Date() + " " + instruction);
        if (comment != null)
        {
            writer.writeln(comment);
        }
    }

    public static void writeFooter(IStateWriter writer, String comment) throws IOException
    {
        if (comment != null)
        {
            writer.writeln(comment);
        }
        writer.writeln("==== end of dump");
    }

    public static String getExceptionAsString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
