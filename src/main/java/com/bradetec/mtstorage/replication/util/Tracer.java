package com.bradetec.mtstorage.replication.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Trace output of the replication code, to standard output. It is off until setTrace turns it on.
 */
public final class Tracer
{
    /**
     * Volatile so that a setTrace call on one thread is seen by threads already tracing.
     */
    private static volatile boolean s_on;
    private static volatile boolean s_withTimestamp;

    private Tracer()
    {
    }

    public static void setTrace( boolean on, boolean withTimestamp )
    {
        s_on = on;
        s_withTimestamp = withTimestamp;
    }

    public static void TRACE( String message )
    {
        if (s_on)
        {
            print(message);
        }
    }

    public static void TRACE( Throwable t )
    {
        if (s_on)
        {
            print(t.toString());
            // The stack trace goes to standard output too, so it stays next to the traced lines.
            t.printStackTrace(System.out);
        }
    }

    /**
     * Detail that is traced like TRACE, marked as such.
     */
    public static void VERBOSE_TRACE( String message )
    {
        if (s_on)
        {
            print("(verbose) " + message);
        }
    }

    private static void print( String message )
    {
        if (s_withTimestamp)
        {
            // A new formatter for each line, because SimpleDateFormat instances must not be shared
            // between threads.
            message = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()) + " " + message;
        }
        // Each line is prefixed by the calling thread's name in brackets.
        System.out.println("[" + Thread.currentThread().getName() + "] " + message);
    }
}
