/*
 * Sends log messages to a device named in configuration. The value "null" discards them, "stdout"
 * (the default) prints to standard output, and any other value is a file path opened in append
 * mode. The device is chosen on the first out() call; if the file fails to open, an error is
 * printed and output goes to standard output. A failed write sends that message to standard
 * output.
 */
package com.galletro.blackbird.sys;

import java.io.FileWriter;
import java.io.IOException;

public class SysLoggerDefault
extends SysLogger
{
    /**
     * Separate from the superclass flag; set once a device has been chosen, even after a failed
     * open.
     */
    private boolean init;
    
    private boolean enabled;
    private FileWriter writer;

    /**
     * Instances come only from create().
     */
    private SysLoggerDefault()
    {
    }

    private void init()
    {
        // Configuration is read lazily on first use.

        if (!init)
        {
            String device = SysConfig.getConfigValue(SysConfig.getProperties(), "bb.logger.device", "stdout");

            try
            {
                setDevice(device);
            }
            catch (IOException e)
            {
                System.err.println("Blackbird Logger: Failed to open logger trace device '"
                                   + device
                                   + "' ["
                                   + e.getMessage()
                                   + "]. Defaulting to standard output stream.");
            }
            
            init = true;
        }
    }

    //
    // Public interface.
    //

    public static SysLoggerDefault create()
    {
        return new SysLoggerDefault();
    }

    public final void setDevice(String device) throws IOException
    {
        // Cleared first, so a failed FileWriter open leaves writer null with enabled true, and
        // out() falls back to standard output.
        writer = null;
        
        // Matching ignores case, so "NULL" also turns output off.
        enabled = device.compareToIgnoreCase("null") != 0;

        if (enabled && device.compareToIgnoreCase("stdout") != 0)
        {
            // In append mode
            writer = new FileWriter(device, true);
        }
    }

    @Override
    public final void out(String msg)
    {
        init();
        
        if (enabled)
        {
            if (writer != null)
            {
                try
                {
                    writer.write(msg, 0, msg.length());
                    // Flushed after every message, so each one is handed to the file before out()
                    // returns.
                    writer.flush();
                }
                catch (IOException e)
                {
                    System.err.println("Blackbird Logger: Failed to write trace message to trace device ["
                                   + e.getMessage()
                                   + "]. Trace message sent to standard output stream.");

                    // Default to stdout
                    System.out.print(msg);
                }
            }
            else
            {
                // Default to stdout
                System.out.print(msg);
            }
        }
    }
}
