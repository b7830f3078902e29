/*
 * Formats trace messages with a timestamp, thread name, prefix and level tag, then passes them to
 * the logger taken from SysConfig at creation. A message is dropped if its level is above the
 * trace's current level. Levels run from 0 to 9, and level 9 sets the public debug flag. Level and
 * prefix are volatile, so other threads can change them while tracing goes on.
 */
package com.galletro.blackbird.sys;

import java.util.Properties;

public final class SysTrace 
{
    private SysLogger logger;
    private volatile int level; 
    private volatile String prefix;

    public volatile boolean debug;

    private SysTrace(int level)
    {
        // Read once; a null logger turns every out() call into a no-op.
        logger = SysConfig.getLogger();
        prefix = "...";

        updateLevel(level);
    }

    //
    // Public interface
    //
    
    public static SysTrace create(int level)
    {
        return new SysTrace(level);
    }

    public static SysTrace create(Properties properties, String property)
    {
    	return new SysTrace(getLevelFromProperty(properties, property));
    }

    /**
     * Accepts names, short names or digits, ignoring case; "WARN" or "2" give 2. Anything not
     * recognized, including "5", gives 0 (no tracing).
     */
    public static int getLevelFromString(String valueStr)
    {
    	int level;
    	
    	if (   valueStr.compareToIgnoreCase("error") == 0
    		|| valueStr.compareToIgnoreCase("err") == 0
    		|| valueStr.compareToIgnoreCase("1") == 0)
    	{
    		level = 1;
    	}
    	else if (   valueStr.compareToIgnoreCase("warning") == 0
    		     || valueStr.compareToIgnoreCase("warn") == 0
    		     || valueStr.compareToIgnoreCase("2") == 0)
    	{
    		level = 2;
    	}
    	else if (   valueStr.compareToIgnoreCase("information") == 0
    			 || valueStr.compareToIgnoreCase("info") == 0
   	     		 || valueStr.compareToIgnoreCase("3") == 0)
    	{
    		level = 3;
    	}
    	else if (   valueStr.compareToIgnoreCase("verbose") == 0
    		     || valueStr.compareToIgnoreCase("4") == 0)
    	{
    		level = 4;
    	}
    	else if (   valueStr.compareToIgnoreCase("debug") == 0
    			 || valueStr.compareToIgnoreCase("dbg") == 0
   	     		 || valueStr.compareToIgnoreCase("9") == 0)
    	{
    		level = 9;
    	}
    	else
    	{
    		level = 0;
    	}
    	
    	return level;
    }

    /**
     * A missing property gives level 0.
     */
    public static int getLevelFromProperty(Properties properties, String property)
    {
    	String valueStr = SysConfig.getConfigValue(properties, property);

    	return valueStr != null ? getLevelFromString(valueStr) : 0;
    }
    
    public final void updateLevel(int level)
    {
        // Valid levels range from 0 (none) to 9 (debug).
        if (   level < 0
            || level > 9)
        {
            throw new IllegalArgumentException("Invalid trace level");
        }

        this.level = level; 
        // Only level 9 sets debug to true, which callers can test before tracing.
        debug = this.level == 9;
    }

    public final void updateLevelFromProperty(Properties properties, String property)
    {
        String valueStr = SysConfig.getConfigValue(properties, property);
        
        // A missing property leaves the current level unchanged, whereas getLevelFromProperty
        // would return 0.
        if (valueStr != null)
        {
        	updateLevel(getLevelFromProperty(properties, property));
        }
    }

    public final void updatePrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public final void out(String msg, int level)
    {
        // A message passes when its level is at most the trace level; at level 3 a level-2 warning
        // is logged and a level-4 verbose one dropped, while level -1 passes at any valid trace
        // level.
        if (logger != null && level <= this.level)
        {
            String levelStr;

            if (level == -1)
            {
                levelStr = "always";
            }
            else if (level == 1)
            {
                levelStr = "error";
            }
            else if (level == 2)
            {
                levelStr = "warn";
            }
            else if (level == 3)
            {
                levelStr = "info";
            }
            else if (level == 4)
            {
                levelStr = "verbose";
            }
            else if (level == 9)
            {
                levelStr = "debug";
            }
            else
            {
                // Unknown value
                levelStr = "unkwn";
            }

            // Produces a line of the form "<millis>:main[prefix] (warn) text".
            logger.log(System.currentTimeMillis()
                       + ":"
                       + Thread.currentThread().getName()
                       + "["
                       + prefix
                       + "] "
                       + "("
                       + levelStr
                       + ") "
                       + msg);
        }
    }

    public final void out(String msg)
    {
        out(msg, 3);
    }

    public final void outln(String msg, int level)
    {
        // The newline is added before output, so each history entry from outln ends with a line
        // break.
        out(msg + "\n", level);
    }

    public void outln(String msg)
    {
        outln(msg, 3);
    }

    public final void debug(String msg)
    {
        // Level 9 messages appear only when the trace level is 9.
        out(msg, 9);
    }

    public final void debugln(String msg)
    {
        outln(msg, 9);
    }
}
