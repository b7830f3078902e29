/*
 * Pairs the IStatisticProvider array given at construction with the aggregation state it inherits
 * from Statistic. The array is stored by reference, without any null check, and
 * getStatisticProviders returns it as is. Because this class implements ISampledStatistic, the
 * inherited getCurrencyTimestamp returns the time of the last refresh rather than the current
 * time.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;

/**
 * Specialization of Statistic that uses a set of IStatisticProvider instances to source its values at
 * each refresh cycle.
 *  
 */
public class SampledStatistic extends Statistic implements ISampledStatistic
{
    /**
     * The field is public, so other code can replace or read the providers directly.
     */
    public IStatisticProvider[]  m_providers;

    public SampledStatistic(short        updateMode,
                            boolean      intervalMode,
                            IStatisticProvider[] providers)
    {
        super( updateMode, intervalMode );

        m_providers = providers;
    }
    
    /**
     * @see com.bradetec.mf.common.metrics.manager.ISampledStatistic#getStatisticProviders()
     */
    public IStatisticProvider[] getStatisticProviders()
    {
        return m_providers;
    }
    
    public String toString() 
    { 
        String tmp = "" + Integer.toHexString(this.hashCode());
        return ("SampledStatistic" + '@' + tmp + ": name="+ m_name +
                ", updateMode=" + m_updateMode +
                ", intervalMode=" + m_intervalMode);
    }
    
} // SampledStatistic
