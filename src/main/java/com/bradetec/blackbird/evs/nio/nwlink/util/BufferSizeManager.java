package com.bradetec.blackbird.evs.nio.nwlink.util;

/**
 * Picks a buffer size from the sizes of the data seen: a running average (each new size weighs
 * `weight`) times `factor`, rounded up to `granularity` and kept within [min, max].
 */
public final class BufferSizeManager
{
    private final int m_granularity;
    private final float m_weight;
    private final int m_max;
    private final int m_min;
    private final int m_factor;
    private double m_average;
    private int m_size;

    public BufferSizeManager(int granularity, float weight, int max, int min, int initial, int factor)
    {
        m_granularity = Math.max(1, granularity);
        m_weight = weight;
        m_max = max;
        m_min = Math.min(min, max);
        m_factor = Math.max(1, factor);
        // The average is kept in data units before factor. With initial 4096 and factor 2, it
        // starts at 2048, so the first update begins from the initial size.
        m_average = initial / (double) m_factor;
        m_size = clamp(initial);
    }

    private int clamp(long size)
    {
        // This rounds up to a multiple of granularity: 1000 with granularity 512 gives 1024.
        long rounded = (size + m_granularity - 1) / m_granularity * m_granularity;
        return (int) Math.max(m_min, Math.min(m_max, rounded));
    }

    /** Takes the size of the data just handled into account. */
    public void updateDataSize(int size)
    {
        // Example: weight 0.25, average 2048, size 4096 gives 2560. Times factor 2 that is 5120,
        // before rounding and clamping.
        m_average += m_weight * (size - m_average);
        m_size = clamp((long) Math.ceil(m_average * m_factor));
    }

    public int getBufferSize()
    {
        return m_size;
    }
}
