/*
 * Keeps a ring buffer of the value produced at each refresh cycle, so the last N cycle values can
 * be read back newest first. It can also keep a second historical statistic that records this
 * statistic's update count at each refresh. setNumValues must be called before refresh or
 * getLastValues, which otherwise throw IllegalStateException; it clears the history, and reset
 * calls it again with the same size. Once the buffer is full, each new value overwrites the oldest
 * slot.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;

/**
 * Specialization of Statistic that maintains values over a collection interval
 *  
 */
public class HistoricalStatistic extends Statistic implements IHistoricalStatistic
{
    /**
     * In the ring buffer, m_beginIndex is the slot holding the newest value and m_endIndex the
     * slot holding the oldest, with -1 in both when nothing is stored; the newest index moves
     * toward lower slots and wraps to the top.
     */
    protected long[]      m_historyValues;
    protected int         m_beginIndex;
    protected int         m_endIndex;
    /**
     * Stays true until the first refresh after setNumValues, which then stores nothing.
     */
    protected boolean     m_newHistory   = true;
    
    protected IHistoricalStatistic m_updateCountsStatistic;

    private boolean  DEBUG = false;
    
    public HistoricalStatistic( short        updateMode,
                                boolean      intervalMode,
                                boolean      bSaveUpdateCounts )
    {
        super( updateMode, intervalMode );

        m_beginIndex = -1; // no data        

        // The helper statistic is given this statistic's update count and refreshed on every
        // refresh, so its history lines up cycle for cycle with this one.
        if (bSaveUpdateCounts)
        {
            // create a statistic to maintain update counts
            m_updateCountsStatistic = (IHistoricalStatistic)
                StatisticsFactory.createStatistic( 
                    (short) 0, true, null, (short) 1 );
        }
    }

    /**
     * @see com.bradetec.mf.common.metrics.manager.ISampledStatistic#getCurrencyTimestamp()
     */
    public synchronized long getCurrencyTimestamp()
    {
        // Returns the stored time of the last refresh, or INVALID_TIME (-1) if no refresh has
        // happened since setNumValues or reset.
        return m_currencyTimestamp;
    }

    /**
     * @see com.bradetec.mf.common.metrics.manager.IHistoricalStatistic#getLastValues()
     */
    public synchronized long[] getLastValues()
    {
        if (m_historyValues == null)
        {
            throw new IllegalStateException(
                "Number of values not yet set.");
        }
        
        // No refresh has stored a value since setNumValues or reset.
        if (m_beginIndex < 0)
        {
            // collection interval has not completed
            return null;
        }
        
        long[] values = null;

        // In the wrapped case, values run from m_beginIndex to the end of the array, then from
        // slot 0 to m_endIndex. For example, with length 3, begin 2 and end 1, slots 2, 0 and 1
        // give the three newest values, newest first.
        if (m_beginIndex > m_endIndex)
        {
            // wrap around
            int tailCount = m_historyValues.length - m_beginIndex;
            int headCount = m_endIndex + 1;
            values = new long[tailCount + headCount];

            System.arraycopy( m_historyValues, m_beginIndex, values, 0, tailCount );
            System.arraycopy( m_historyValues, 0, values, tailCount, headCount );
        }
        else
        if (m_beginIndex < m_endIndex)
        {
            int count = m_endIndex - m_beginIndex + 1;
            values = new long[count];

            System.arraycopy( m_historyValues, m_beginIndex, values, 0, count );
        }
        else
        {
            values = new long[] { m_historyValues[m_beginIndex] };
        }

        return values;
    }

    /** 
     * @see com.bradetec.mf.common.metrics.manager.IHistoricalStatistic#getLastUpdateCounts()
     */
    public long[] getLastUpdateCounts()
    {
        // Returns null when the statistic was built without update-count tracking.
        if (m_updateCountsStatistic == null) return null;

        return m_updateCountsStatistic.getLastValues();
    }
    
    /** 
     * @see com.bradetec.mf.common.metrics.manager.IHistoricalStatistic#setNumValues(int)
     */
    public void setNumValues(int numValues)
    {
        // Sizes below 2 are rejected before any state changes.
        if (numValues < 2)
        {
            throw new IllegalArgumentException(
                "Number of values must be > 1." );
        }
        
        if (DEBUG)
        {
        System.out.println (System.currentTimeMillis() + " (" + m_name + ") HistoricalStatistic: setNumValues = "
                        + numValues ); 
        }

        synchronized(this)
        {
            // Discards all stored history and resizes the helper count statistic to match; the
            // update values and the update count are left unchanged.
            m_endIndex = m_beginIndex = -1;
            m_historyValues = new long[numValues];

            if (m_updateCountsStatistic != null)
            {
                m_updateCountsStatistic.setNumValues( numValues );
            }
            
            // auto-start statistic by setting the last interval value to the initial value
            m_currentIntervalValue = m_lastIntervalValue = m_initialValue;
            // With both timestamps invalid, getLastRefreshCycleDuration returns INVALID_TIME until
            // two more refreshes have completed.
            m_currencyTimestamp = INVALID_TIME;
            m_lastCurrencyTimestamp = INVALID_TIME;

            m_newHistory = true;
        }
    }

    /**
     * @see com.bradetec.mf.common.metrics.manager.IStatistic#refresh()
     */
    public void refresh()
    { 
        // This check runs outside the lock, so a refresh before setNumValues fails without
        // changing anything.
        if (m_historyValues == null)
        {
            throw new IllegalStateException(
                "Number of values not yet set.");
        }
        
        synchronized(this)
        {
            // super.refresh copies the current update value into the interval value and stamps
            // m_currencyTimestamp. After it, in max (3) and min (4) modes, the current value is
            // set back to the last reported value, so the next cycle's extreme starts from that
            // value.
            super.refresh();
             
            // refresh never clears m_numUpdates, so the helper receives the count accumulated
            // since the last reset.
            if (m_updateCountsStatistic != null)
            {
                // update the update counts statistic and then refresh
                m_updateCountsStatistic.updateValue( getLastUpdateCount() );
    
                // refresh the statistic associated with update counts
                m_updateCountsStatistic.refresh();
            }
            
            // 3 = max, 4 = min
            if (m_updateMode == 3 ||
                m_updateMode == 4)
            {
                // for max and min, the current is not reset after each refresh cycle.
                m_currentUpdateValue = m_lastUpdateValue;
            }
    
            
            // move the indexes of the history buffer, then save the value
            if (m_newHistory)
            {
                // new history is being built
                m_newHistory = false;
                // The interval values and timestamps were still updated above; only the store into
                // the buffer is skipped, so the first stored value comes from the second refresh.
                return; // wait until call to next refresh cycle
                               
            }
            else
            if (m_beginIndex > m_endIndex)
            {
                // in a wrap-around state
                m_beginIndex--;
                m_endIndex--;

                // Both indexes move down together, which keeps the buffer full; m_endIndex wraps
                // from -1 to the top slot.
                if (m_endIndex < 0) m_endIndex = m_historyValues.length - 1;
            }
            else
            if (m_beginIndex == -1)
            {
                // very begining of history collection
                m_beginIndex = m_endIndex = m_historyValues.length - 1;                
            }
            else
            {
                // While the buffer is still filling, only the newest index moves, so the count of
                // stored values grows by one per refresh.
                m_beginIndex--;
                
                if (m_beginIndex < 0)
                {
                    // The buffer has just become full: the newest index wraps to the top slot,
                    // which holds the oldest value and is overwritten, and the oldest index moves
                    // down one. For example, with length 3, begin 0 and end 2 become begin 2 and
                    // end 1.
                    m_beginIndex = m_historyValues.length - 1;
                    m_endIndex--;
                    
                         if (DEBUG)
                         {
                        System.out.println(" HistoricalStatistic.refresh *** Collection interval complete!! " + m_name );
    
                        printValues();
                         }
                }
            }
            
            // In interval mode this stores the change over the cycle; otherwise it stores the
            // interval value itself.
            m_historyValues[m_beginIndex] = getLastValue();
        }
    }
    
    /**
     * @see com.bradetec.mf.common.metrics.manager.IStatistic#reset()
     */
    public synchronized void reset()
    {
        // super.reset restores the initial value and restarts m_resetTimestamp; setNumValues then
        // clears the history but keeps its size. While the Statistic constructor runs,
        // m_historyValues is still null, so only the base reset happens.
        super.reset();
        
        // auto-start statistic
        m_currentIntervalValue = m_lastIntervalValue = m_currentUpdateValue;
        
        if (m_historyValues != null)
        {
            setNumValues( m_historyValues.length );
        }
    }
    
    synchronized void printValues()
    {
        System.out.println ( System.currentTimeMillis() + " (" + m_name + ") History values: begin = " + m_beginIndex + " end = " + m_endIndex);
        String values = " ";
        for (int i = 0; i < m_historyValues.length; i++)
        {
            values += " " + m_historyValues[i];
            // A line is printed once the accumulated text exceeds 72 characters.
            if (values.length() > 72)
            {
                System.out.println (values);
                values = " ";
            }
        }
        System.out.println (values);
    }

    public void setName (String name)
    {
        super.setName(name);

        // The helper count statistic is renamed after this statistic as well.
        if (m_updateCountsStatistic != null) ((Statistic)m_updateCountsStatistic).m_name = "Count for " + m_name;    
    }
    
    public String toString() 
    { 
        String tmp = "" + Integer.toHexString(this.hashCode());
        return ("HistoricalStatistic" + '@' + tmp + ": name="+ m_name +
                ", updateMode=" + m_updateMode +
                ", intervalMode=" + m_intervalMode);
    }
    
    
} // HistoricalStatistic
