package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Encapsulates aggregated statistical information appropriate for 
 * a particular metric.
 *  
 */
public class Statistic implements IStatistic
{
    public short          m_updateMode;
    public boolean        m_intervalMode;
    
    private boolean    DEBUG = false;

    protected long  m_currentUpdateValue;
    protected long  m_lastUpdateValue;
    protected long  m_numUpdates;    
    protected long  m_currentIntervalValue;
    protected long  m_lastIntervalValue;
    protected long  m_currencyTimestamp   = INVALID_TIME;
    protected long  m_lastCurrencyTimestamp   = INVALID_TIME;
    
    //
    // This timestamp is used by the Rate and PeakRate analyzers. 
    // It is set when the Statistic is "reset".
    //
    public    long  m_resetTimestamp = INVALID_TIME;
    
    protected long  m_initialValue   = 0;
    protected boolean  m_isVirgin = true;

    protected static final long INVALID_TIME = -1;
    
    String m_name;

    public Statistic( short        updateMode,
                      boolean      intervalMode )
    {
        m_updateMode   = updateMode;
        m_intervalMode = intervalMode;

        // The constructor calls reset, so a new statistic starts with the reset timestamp set and
        // the virgin flag true.
        reset();
    }
    
    /**
     * @see com.bradetec.mf.common.metrics.manager.IStatistic#getCurrentValue()
     */
    public synchronized long getCurrentValue()
    {
        return m_currentUpdateValue;
    }

    /**
     * @see com.bradetec.mf.common.metrics.manager.IStatistic#getLastValue()
     */
    public synchronized long getLastValue()
    {
        // in interval mode, the change over the last refresh cycle
        return m_intervalMode ? (m_currentIntervalValue - m_lastIntervalValue) : m_currentIntervalValue;
    }
    
    /**
     * @see com.bradetec.mf.common.metrics.manager.IStatistic#getLastUpdateCount()
     */
    public long getLastUpdateCount()
    {
        // The count is cumulative since the last reset; refresh does not clear it. This read is
        // not synchronized.
        return m_numUpdates;
    }
    
    /**
     * @see com.bradetec.mf.common.metrics.manager.ISampledStatistic#getCurrencyTimestamp()
     */
    public synchronized long getCurrencyTimestamp()
    {
        // currency is meaningful only for sampled statistics
        return this instanceof ISampledStatistic ? 
            m_currencyTimestamp : System.currentTimeMillis();
    }

    /**
     * The result is the time between the last two refreshes, or -1 until two refreshes have
     * happened.
     */
    public synchronized long getLastRefreshCycleDuration()
    {
        if (m_lastCurrencyTimestamp == INVALID_TIME ||
            m_currencyTimestamp == INVALID_TIME)
        {
            // not enough refresh cycles have completed
            return INVALID_TIME;
        }
        
        return m_currencyTimestamp - m_lastCurrencyTimestamp;
    }

    /**
     * @see com.bradetec.mf.common.metrics.manager.IStatistic#updateValue(long)
     */
    public synchronized void updateValue(long value)
    {
        // increment the update count participating in the current refresh cycle
        m_numUpdates += 1;

        // save the previous value reported
        long previousValue = m_lastUpdateValue;
        
        // store the value 
        m_lastUpdateValue = value;
        
        switch (m_updateMode)
        {
            case 0: // last value
            {
                m_currentUpdateValue = value;
                break;
            }
            case 1: // value change
            {
                // Mode 1 returns the difference from the previous reported value. The first update
                // is measured against the initial value, because reset sets m_lastUpdateValue to
                // it.
                m_currentUpdateValue = value - previousValue;
                break;
            }
            case 2: // accumulate
            {
                m_currentUpdateValue += value;
                break;
            }
            case 3: // max
            {
                // In max and min modes the current value starts at the initial value, so with an
                // initial value of 0, min never rises above 0 and max never drops below 0.
                if (value > m_currentUpdateValue)
                {
                    m_currentUpdateValue = value;
                }
                break;
            }
            case 4: // min
            {
                if (value < m_currentUpdateValue)
                {
                    m_currentUpdateValue = value;
                }
                break;
            }
        }

        m_isVirgin = false;

        if (DEBUG)
        {
        System.out.println ( System.currentTimeMillis() + " (" + this +  ") Updated value = " + value
                + " currentUpdateValue = " + m_currentUpdateValue
                + " count = " + m_numUpdates);
        }

    }

    /**
     * @see com.bradetec.mf.common.metrics.manager.IStatistic#refresh()
     */
    public synchronized void refresh()
    {
        if (DEBUG)
        {
        System.out.println ( System.currentTimeMillis() + " (" + this + ") Refreshing Statistic - current value = " + m_currentUpdateValue);
        }

        // copy the current update value into the interval value
        m_lastIntervalValue = m_currentIntervalValue;
        // Over one refresh, getLastValue in interval mode returns the difference between
        // consecutive snapshots of the current update value.
        m_currentIntervalValue = m_currentUpdateValue;

        m_lastCurrencyTimestamp = m_currencyTimestamp;
        m_currencyTimestamp = System.currentTimeMillis();

        m_isVirgin = false;
    }
    
    /**
     * @see com.bradetec.mf.common.metrics.manager.IStatistic#reset()
     */
    public synchronized void reset()
    {
        m_currentUpdateValue = 
        m_lastUpdateValue = m_initialValue;
        
        m_numUpdates = 0;

        // interval change is maintained by auto-starting at the current value
        m_currentIntervalValue =
            m_lastIntervalValue = m_currentUpdateValue;

        m_currencyTimestamp = INVALID_TIME;
        m_lastCurrencyTimestamp = INVALID_TIME;

        // The Rate and PeakRate analyzers measure elapsed time from this stamp when the statistic
        // is not historical.
        m_resetTimestamp = System.currentTimeMillis();
        
        m_isVirgin = true;
        
    }
    
    /**
     * @see com.bradetec.mf.common.metrics.manager.IStatistic#setInitialValue(long)
     */
    public synchronized void setInitialValue( long value)
    {
        // The initial value can only be changed before any update or refresh; after that it
        // throws.
        if (m_isVirgin)
        {
            m_initialValue = value;
            
            // since not used yet, essentially a state-less operation
            reset();
        }
        else
        {
            throw new IllegalStateException(
                "Cannot reset initial value after usage.");
        }
    }
    
    public void setName (String name)
    {
        m_name = name;
    }
    
    public String toString() 
    { 
        String tmp = "" + Integer.toHexString(this.hashCode());
        return ("Statistic" + '@' + tmp + ": name="+ m_name +
                ", updateMode=" + m_updateMode +
                ", intervalMode=" + m_intervalMode);
    }
    
} // Statistic
