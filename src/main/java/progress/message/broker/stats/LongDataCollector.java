package progress.message.broker.stats;

import java.util.Arrays;

/**
 * A rolling window of long values, one per interval: a new value replaces the oldest. Total, min,
 * max and average are taken over the whole window.
 */
public class LongDataCollector
{
    private long[] m_values = new long[1];
    private int m_last;

    /** Sets the window length (at least 1); the window starts with zeros. */
    public synchronized void setNumDataValues(int num)
    {
        // A length of 0 or less becomes 1, so the modulo and getAvg never divide by zero.
        m_values = new long[Math.max(1, num)];
        m_last = 0;
    }

    /** Adds the value of the interval that ended, dropping the oldest. */
    public synchronized void setNextDataValue(long value)
    {
        // Advanced before the write, so m_last always points at the newest value: with a window of
        // 3, values go to 1, 2, 0, 1 and slot 0 holds a zero until the window wraps.
        m_last = (m_last + 1) % m_values.length;
        m_values[m_last] = value;
    }

    /** Fills the whole window with the value. */
    public synchronized void resetDataValues(long value)
    {
        Arrays.fill(m_values, value);
    }

    public synchronized long getLastDataValue()
    {
        return m_values[m_last];
    }

    public synchronized long getTotal()
    {
        long total = 0;
        for (int i = 0; i < m_values.length; i++)
            total += m_values[i];
        return total;
    }

    public synchronized long getMin()
    {
        long min = m_values[0];
        for (int i = 1; i < m_values.length; i++)
            min = Math.min(min, m_values[i]);
        return min;
    }

    public synchronized long getMax()
    {
        long max = m_values[0];
        for (int i = 1; i < m_values.length; i++)
            max = Math.max(max, m_values[i]);
        return max;
    }

    public synchronized long getAvg()
    {
        // Slots not yet written still count as zeros, and the division truncates: window 4 with
        // values 10 and 5 gives 15 / 4 = 3.
        return getTotal() / m_values.length;
    }
}
