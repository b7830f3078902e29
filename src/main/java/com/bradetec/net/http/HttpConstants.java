package com.bradetec.net.http;

/**
 * Debug switch and debug output of the HTTP-direct handlers.
 */
public final class HttpConstants
{
    /** Set from the broker's HTTP_DEBUG setting. */
    public static boolean DEBUG = false;

    /** Highest level printed: 0 is printed whenever DEBUG is on, 1 only with a detailed debug. */
    public static int DEBUG_LEVEL = 1;

    private HttpConstants() {}

    /**
     * Prints only when DEBUG is on and the level does not exceed DEBUG_LEVEL; with the default of
     * 1, levels 0 and 1 both print.
     */
    public static void DEBUG(String message, int level)
    {
        if (DEBUG && level <= DEBUG_LEVEL)
            System.out.println("[HTTP] " + message);
    }

    public static void DEBUG(Throwable t, int level)
    {
        if (DEBUG && level <= DEBUG_LEVEL)
        {
            System.out.println("[HTTP] " + t);
            t.printStackTrace(System.out);
        }
    }
}
