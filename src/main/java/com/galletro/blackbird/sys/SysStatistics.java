/*
 * Runs a background thread that calls init() once and then dump() every interval seconds until
 * stopped. Caller and worker share the thread and interval fields: stopDump sets interval to 0 and
 * waits for the thread to end, and the worker clears thread when its loop exits. A second
 * startDump while a worker is active throws.
 */
package com.galletro.blackbird.sys;

public abstract class SysStatistics
{
    private Thread thread;
    private int interval;

    protected abstract void init();
    protected abstract void dump();
    
    //
    // Public interface
    //

    public void startDump(int interval)
    throws IllegalStateException
    {
        // A zero or negative interval still starts the thread, which runs init() and exits without
        // dumping.
        if (thread == null)
        {
            this.interval = interval;
            
            thread = new Thread()
            {
                @Override
                public void run()
                {
                    SysStatistics.this.init();
                    
                    while (SysStatistics.this.interval > 0)
                    {
                        try
                        {
                            // It should hibernate most of the time. If an interrupt comes
                            // in, then it stops sleeping and loops. The interrupt results
                            // in interval being reset to 0 hence it ends and exits.
                            Thread.currentThread().sleep(SysStatistics.this.interval * 1000);

                            // Dump runs after each full sleep, so with interval 5 dumps come at
                            // about 5, 10 and 15 seconds after start.
                            SysStatistics.this.dump();
                        }
                        catch (InterruptedException e)
                        {
                            SysStatistics.this.interval = 0;
                        }
                    }
                    
                    SysStatistics.this.thread = null;
                }
            };
            
            thread.start();
        }
        else
        {
            throw new IllegalStateException("Background thread already started");
        }
    }
    
    public void stopDump()
    {
        if (thread != null)
        {
            // The thread is not interrupted, so this returns only after the current sleep ends, a
            // last dump() runs and the loop sees 0, up to one interval later.
            interval = 0;
            
            for ( ; ; )
            {
                try
                {
                    // Interrupts of the waiting caller are ignored and the join is tried again
                    // until the thread ends.
                    thread.join();

                    thread = null;
                    
                    break;
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }
}
