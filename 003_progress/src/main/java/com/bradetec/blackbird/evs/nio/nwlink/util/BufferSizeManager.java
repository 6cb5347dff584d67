package com.bradetec.blackbird.evs.nio.nwlink.util;

/**
 * Chooses a buffer size between a minimum and a maximum from the amounts of
 * data actually moved. The size grows at once (doubling) when an operation
 * fills the buffer, and shrinks slowly towards a moving average of the data
 * sizes otherwise. Sizes are multiples of the step.
 */
public final class BufferSizeManager
{
    private final int m_step;
    private final float m_weight;
    private final int m_max;
    private final int m_min;
    private final int m_id;

    private int m_size;
    private double m_average;

    /**
     * @param step granularity of buffer sizes
     * @param weight weight of a new data size in the moving average (0..1)
     * @param max largest size
     * @param min smallest size
     * @param initial starting size
     * @param id identifies the user in toString (1 send, 2 receive)
     */
    public BufferSizeManager(int step, float weight, int max, int min, int initial, int id)
    {
        // A step of 0 or less becomes 1, so roundUp never divides by zero.
        m_step = step > 0 ? step : 1;
        m_weight = weight;
        m_max = Math.max(max, 0);
        // Min is kept within 0..max, so clamp always yields a size in [min, max].
        m_min = Math.min(Math.max(min, 0), m_max);
        m_id = id;
        m_size = clamp(initial);
        m_average = m_size;
    }

    public int getBufferSize()
    {
        return m_size;
    }

    /**
     * Records the amount of data of one operation and adapts the size.
     */
    public void updateDataSize(int dataSize)
    {
        // Negative amounts are ignored and leave size and average unchanged.
        if (dataSize < 0)
        {
            return;
        }
        if (dataSize >= m_size)
        {
            // the buffer was filled: grow at once
            int grown = clamp(Math.max(dataSize, m_size * 2));
            m_size = grown;
            m_average = grown;
            return;
        }
        // Exponential moving average: with weight 0.25, average 8000 and 1000 bytes it becomes
        // 6250.
        m_average += (dataSize - m_average) * m_weight;
        int target = clamp(roundUp(m_average));
        // Only shrinks here; growth happens only in the filled-buffer branch above.
        if (target < m_size)
        {
            m_size = target;
        }
    }

    private int roundUp(double value)
    {
        long v = (long) Math.ceil(value);
        // Rounds up to a multiple of the step: 6250 with step 1024 becomes 7168.
        long rounded = ((v + m_step - 1) / m_step) * m_step;
        return (int) Math.min(rounded, Integer.MAX_VALUE);
    }

    private int clamp(int size)
    {
        if (size > m_max)
        {
            return m_max;
        }
        if (size < m_min)
        {
            return m_min;
        }
        return size;
    }

    public String toString()
    {
        return "BufferSizeManager(" + (m_id == 1 ? "send" : m_id == 2 ? "receive" : String.valueOf(m_id)) + ")[size=" + m_size
               + ", min=" + m_min + ", max=" + m_max + "]";
    }
}
