/*
 * Keeps an in-memory history of logged messages and passes each message to an output method that
 * subclasses implement. On each log call, under the object's lock, the logger reads configuration
 * on first use. It then appends a timestamped element to a linked list and, if pruning is on,
 * drops the oldest entries by age in minutes or by estimated size in kilobytes. The history can be
 * read back as an array, printed to a stream or flushed. Flushing builds a new empty list and
 * reads configuration again.
 */
package com.galletro.blackbird.sys;

import java.io.PrintStream;

public abstract class SysLogger
{
    public final static int PRUNE_POLICY_OFF = 0;
    public final static int PRUNE_POLICY_AGE = 1;
    public final static int PRUNE_POLICY_SIZE = 2;

    public final static int PRUNE_POLICY_DEFAULT = PRUNE_POLICY_OFF;
    
    private int prunePolicy = PRUNE_POLICY_DEFAULT;
    /**
     * Age limit in minutes or size limit in kilobytes, depending on prunePolicy; setPrunePolicy
     * sets it to 0 under the off policy.
     */
    private int pruneData;

    private SysListHead log;
    /**
     * Estimated bytes held by messages in the list, at two bytes per char; addElementToLog and
     * removeElementFromLog keep it in step.
     */
    private long size;

    /**
     * False until init() has built the list and read configuration; flushHistory clears it to
     * force a rebuild.
     */
    boolean init;

    /**
     * Gives pruneData a starting value that fits the initial policy: minutes for age, kilobytes
     * for size.
     */
    protected SysLogger()
    {
        switch (prunePolicy)
        {
            case PRUNE_POLICY_AGE:
                pruneData = 15;     // 15 min
                break;

            case PRUNE_POLICY_SIZE:
                pruneData = 1024;   // 1 MB
                break;

            default:
                break;
        }
    }

    /**
     * One history entry, holding the message and its log time in milliseconds, which age pruning
     * compares against.
     */
    private final class Element extends SysListElement
    {
        final String   msg;
        final long     ts;

        Element(String msg, long ts)
        {
            super(null);
            this.msg = msg;
            this.ts = ts;
        }
    }

    /**
     * Matching ignores case; any text not recognized, such as "max", gives the default (off)
     * policy.
     */
    private int getPrunePolicyFromString(String prunePolicyStr)
    {
        int newPrunePolicy;
        
        if (prunePolicyStr.compareToIgnoreCase("off") == 0)
        {
            newPrunePolicy = PRUNE_POLICY_OFF;
        }
        else if (prunePolicyStr.compareToIgnoreCase("age") == 0)
        {
            newPrunePolicy = PRUNE_POLICY_AGE;
        }
        else if (prunePolicyStr.compareToIgnoreCase("size") == 0)
        {
            newPrunePolicy = PRUNE_POLICY_SIZE;
        }
        else 
        {
            // default
            
            newPrunePolicy = PRUNE_POLICY_DEFAULT;
        }
        
        return newPrunePolicy;
    }
    
    private void init()
    {
        if (!init)
        {
            // Configuration is read lazily on first use.
        
            log  = SysListHead.create(null);
            size = 0;
            
            String prunePolicyStr = SysConfig.getConfigValue(SysConfig.getProperties(), "bb.logger.prunePolicy");
            // A configured policy string overrides whatever setPrunePolicy chose; without the key
            // the current policy stays.
            prunePolicy = prunePolicyStr != null 
                                        ? getPrunePolicyFromString(prunePolicyStr)
                                        : prunePolicy;
            
            switch (prunePolicy)
            {
                case PRUNE_POLICY_AGE:
                    // When the key is absent, the value from setPrunePolicy() is kept as the
                    // default, or 15 min / 1 MB if no positive value was set.
                    pruneData = (int) SysConfig.getConfigValue(SysConfig.getProperties(), "bb.logger.pruneAge", pruneData > 0 ? pruneData : 15);
                    break;
    
                case PRUNE_POLICY_SIZE:
                    pruneData = (int) SysConfig.getConfigValue(SysConfig.getProperties(), "bb.logger.pruneSize", pruneData > 0 ? pruneData : 1024);
                    break;
    
                default:
                    break;
            }
    
            // Set last, so an exception while reading configuration leaves init false and the next
            // call tries again.
            init = true;
        }
    }
    
    private void addElementToLog(Element element)
    {
        log.append(element);

        // Two bytes per char gives the estimate; a 100-char message adds 200 to size.
        size += 2 * element.msg.length();
    }

    private void removeElementFromLog(Element element)
    {
        element.remove();
        
        // Subtracts the same estimate that was added on append, so size goes back to its earlier
        // value.
        size -= 2 * element.msg.length();
    }


    //
    // Public interface
    //
    
    public final void setPrunePolicy(int prunePolicy, Object data)
    {
        switch (prunePolicy)
        {
            case PRUNE_POLICY_OFF:
                
                this.prunePolicy = prunePolicy;
                this.pruneData = 0;
                break;
                
            case PRUNE_POLICY_AGE:
            case PRUNE_POLICY_SIZE:
                
                if (data != null && !(data instanceof Integer))
                {
                    throw new IllegalArgumentException("Data for PRUNE_POLICY_AGE or PRUNE_POLICY_SIZE needs to be an Integer");
                }
                else
                {
                    this.prunePolicy = prunePolicy;

                    // A null data keeps the current pruneData; init() later replaces it with 15 or
                    // 1024 if it is not positive.
                    if (data != null)
                    {
                        int value = ((Integer)data).intValue();
                        
                        if (value > 0)
                        {
                            this.pruneData = value;
                        }
                        else
                        {
                            throw new IllegalArgumentException("Data for PRUNE_POLICY_AGE or PRUNE_POLICY_SIZE needs to be a positive value");
                        }
                    }
                }
                break;
                
            default:
                
                throw new IllegalArgumentException("Invalid policy specified");
        }
    }

    public final void log(String msg)
    {
        // All list and size changes happen under this lock, shared with the history readers and
        // flushHistory.
        synchronized (this)
        {
            init();
            
            long ts = System.currentTimeMillis();
            
            // Prune policy on
            
            if (prunePolicy != PRUNE_POLICY_OFF)
            {
                // Add
                
                addElementToLog(new Element(msg, ts));
                
                // Check if some pruning is needed
                
                if (prunePolicy == PRUNE_POLICY_AGE)
                {
                    // Starting from the oldest entry, removes entries older than pruneData
                    // minutes; with pruneData 15, an entry logged 900001 ms before ts is removed,
                    // and the loop stops at the first newer one.
                    for (Element e = (Element) log.getNext();
                         e != null &&
                         (ts - e.ts) > ((long) pruneData) * 60 * 1000;
                         e = (Element) log.getNext())
                    {
                        removeElementFromLog(e);
                    }
                }
                else if (prunePolicy == PRUNE_POLICY_SIZE)
                {
                    // Removes oldest entries until size is at most pruneData kilobytes; with
                    // pruneData 1024 the limit is 1048576 estimated bytes, and the message just
                    // added is removed too if it alone exceeds that.
                    for (Element e = (Element) log.getNext();
                         e != null &&
                         size > pruneData * 1024;
                         e = (Element) log.getNext())
                    {
                        removeElementFromLog(e);
                    }
                }
            }

            // Out log message

            out(msg);
        }
    }

    /**
     * Stays 0 under the off policy, because log() stores messages only when pruning is on.
     */
    public final int getHistorySize()
    {
        synchronized (this)
        {
            init();
            
            return log.getListSize();
        }
    }
    
    public final String [] getHistory()
    {
        synchronized (this)
        {
            init();

            // The array is sized from the list count, then filled oldest first by following each
            // element's next link.
            String [] history = new String[log.getListSize()];
            Element e = (Element) log.getNext();
            
            for (int i = 0; e != null; i++)
            {
                history[i] = e.msg;
                e = (Element) e.getNext();
            }
            
            return history;
        }
    }
    
    public final void dumpHistory(PrintStream printStream)
    {
        synchronized (this)
        {
            init();
            
            Element e = (Element) log.getNext();
            
            for ( ; e != null; e = (Element) e.getNext())
            {
                // A null stream sends each entry back through out() instead.
                if (printStream == null)
                {
                    out(e.msg);
                }
                else
                {
                    printStream.print(e.msg);
                }
            }
        }
    }
    
    public final void flushHistory()
    {
        synchronized (this)
        {
            // With init cleared, init() creates a new empty list, resets size and reads
            // configuration again; a policy from setPrunePolicy stays unless configuration
            // overrides it.
            init = false;
            
            init();
        }
    }
    
    /**
     * Writes one message to the subclass's device; log() calls it under this logger's lock, and
     * dumpHistory calls it for a null stream.
     */
    public abstract void out(String msg);
}
