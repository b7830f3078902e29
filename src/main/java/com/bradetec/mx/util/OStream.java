/*
 * Builds one shared PrintWriter over System.out on first use and sends every print, flush and
 * stack trace through it. Each public method first calls init while holding the private lock, then
 * writes while holding the monitor of the captured System.out stream, so other code that locks
 * that stream does not interleave with these writes.
 */
package com.bradetec.mx.util;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Wraps System.out in an auto-flushing PrintWriter (using the "outputEncoding" system property when set) and
 * synchronizes every output call on System.out, so that all method calls made through this static class are thread
 * safe.
 */
public class OStream
{
    /**
     * Guards only the lazy creation in init; the writes themselves lock delegate instead.
     */
    private final static Object lock = new Object();
    private static PrintStream delegate;
    /**
     * Null until the first call; once set it is never replaced, so later changes to System.out are
     * not picked up.
     */
    private static PrintWriter out;

    public static void println( String str )
    {
        // init has to run before the delegate block, because delegate stays null until init
        // assigns it.
        synchronized ( lock )
        {
            init();
        }
        synchronized ( delegate )
        {
            out.println( str );
        }
    }

    public static void println()
    {
        synchronized ( lock )
        {
            init();
        }
        synchronized ( delegate )
        {
            out.println();
        }
    }

    public static void print( String str )
    {
        synchronized ( lock )
        {
            init();
        }
        synchronized ( delegate )
        {
            out.print( str );
        }
    }

    public static void print( char[] array )
    {
        synchronized ( lock )
        {
            init();
        }
        synchronized ( delegate )
        {
            out.print( array );
        }
    }

    public static void flush()
    {
        synchronized ( lock )
        {
            init();
        }
        synchronized ( delegate )
        {
            out.flush();
        }
    }

    public static void printStackTrace( Throwable throwable )
    {
        synchronized ( lock )
        {
            init();
        }
        synchronized ( delegate )
        {
            throwable.printStackTrace( out );
        }
    }

    private static void init()
    {
        if ( out == null )
        {
            delegate = System.out;
            String enc = System.getProperty( "outputEncoding" );
            if ( enc != null )
            {
                try
                {
                    // Autoflush only applies to println, so text from print stays buffered until
                    // flush or a later println.
                    out = new PrintWriter( new BufferedWriter( new OutputStreamWriter( delegate, enc ) ), true );
                }
                catch ( UnsupportedEncodingException ex )
                {
                }
            }
            // Reached when the encoding property is absent or names an unsupported charset, so the
            // platform default encoding is used.
            if ( out == null )
            {
                out = new PrintWriter( new BufferedWriter( new OutputStreamWriter( delegate ) ), true );
            }
        }
    }
}
