package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;

/**
 * Historical statistic whose values are pulled from a set of IStatisticProvider instances at each
 * refresh cycle.
 */
public class HistoricalSampledStatistic extends HistoricalStatistic implements ISampledStatistic
{
    /**
     * Kept as passed; getStatisticProviders returns this same array.
     */
    public IStatisticProvider[] m_providers;

    public HistoricalSampledStatistic(short                updateMode,
                                      boolean              intervalMode,
                                      boolean              bSaveUpdateCounts,
                                      IStatisticProvider[] providers)
    {
        // History settings go to the superclass; only the providers are kept here.
        super( updateMode, intervalMode, bSaveUpdateCounts );

        m_providers = providers;
    }

    /**
     * @see com.bradetec.mf.common.metrics.manager.ISampledStatistic#getStatisticProviders()
     */
    public IStatisticProvider[] getStatisticProviders()
    {
        return m_providers;
    }

    /**
     * Hex hashCode suffix as in Object.toString, followed by the name and modes.
     */
    public String toString()
    {
        String tmp = "" + Integer.toHexString(this.hashCode());
        return ("HistoricalSampledStatistic" + '@' + tmp + ": name="+ m_name +
                ", updateMode=" + m_updateMode +
                ", intervalMode=" + m_intervalMode);
    }

} // HistoricalSampledStatistic
