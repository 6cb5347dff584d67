// Stand-in for the management framework's StatisticsFactory (outside code we do not have).
package com.bradetec.mf.common.metrics.manager;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Makes statistics. Types: 0 a sampled value (set by its providers), 1 and 3 a value set by
 * updateValue, 2 a counter that updateValue adds to. A rolling statistic keeps its updates for
 * the collection interval, so per-second, per-minute, average and maximum metrics can be computed
 * from them.
 */
public final class StatisticsFactory
{
    public static final short SAMPLED = 0;
    public static final short VALUE = 1;
    public static final short COUNTER = 2;
    public static final short MAXIMUM_VALUE = 3;

    private StatisticsFactory()
    {
    }

    /**
     * @param type SAMPLED, VALUE, COUNTER or MAXIMUM_VALUE
     * @param rolling keep the updates of the collection interval
     * @param providers supply the value when sampled (may be null)
     * @param resetMode how the statistic is reset when the collection interval restarts: 0 not at
     *        all, 1 the updates of the interval are dropped, 2 everything is dropped
     */
    public static IStatistic createStatistic(short type, boolean rolling, IStatisticProvider[] providers, short resetMode)
    {
        return new Statistic(type, rolling, providers, resetMode);
    }

    /** A statistic kept in memory. */
    public static final class Statistic implements ISampledStatistic
    {
        private final short m_type;
        private final boolean m_rolling;
        private final IStatisticProvider[] m_providers;
        private final short m_resetMode;
        private long m_value;
        private long m_max = Long.MIN_VALUE;
        /** Updates in the collection interval: {time, value}. */
        private final ArrayDeque<long[]> m_updates = new ArrayDeque<long[]>();

        Statistic(short type, boolean rolling, IStatisticProvider[] providers, short resetMode)
        {
            m_type = type;
            m_rolling = rolling;
            m_providers = providers == null ? new IStatisticProvider[0] : providers.clone();
            m_resetMode = resetMode;
        }

        public synchronized void updateValue(long value)
        {
            if (m_type == COUNTER)
            {
                m_value += value;
            }
            else
            {
                m_value = value;
            }
            m_max = Math.max(m_max, value);
            m_updates.addLast(new long[] { System.currentTimeMillis(), value });
            if (!m_rolling && m_updates.size() > 1)
            {
                m_updates.removeFirst();
            }
        }

        public synchronized long getCurrentValue()
        {
            return m_value;
        }

        public void reset()
        {
            synchronized (this)
            {
                if (m_resetMode == 2)
                {
                    m_value = 0;
                }
                m_max = Long.MIN_VALUE;
                m_updates.clear();
            }
            for (IStatisticProvider p : m_providers)
            {
                p.resetStatistic(this);
            }
        }

        /** Asks the providers for the current value. */
        public void sample()
        {
            for (IStatisticProvider p : m_providers)
            {
                p.updateStatistic(this);
            }
        }

        /**
         * The metric value of the given value type (see IMetricInfo) over the interval ending now.
         */
        public synchronized long getMetricValue(short valueType, long intervalMillis)
        {
            long now = System.currentTimeMillis();
            if (m_rolling)
            {
                for (Iterator<long[]> i = m_updates.iterator(); i.hasNext();)
                {
                    if (i.next()[0] < now - intervalMillis)
                    {
                        i.remove();
                    }
                }
            }
            long sum = 0;
            long max = Long.MIN_VALUE;
            for (long[] u : m_updates)
            {
                sum += u[1];
                max = Math.max(max, u[1]);
            }
            long seconds = Math.max(1, intervalMillis / 1000);
            switch (valueType)
            {
                case 4:
                    return m_rolling ? (m_updates.isEmpty() ? 0 : max) : (m_max == Long.MIN_VALUE ? 0 : m_max);
                case 5:
                    return m_updates.isEmpty() ? 0 : sum / m_updates.size();
                case 8:
                    return sum / seconds;
                case 10:
                    return sum * 60 / seconds;
                default:
                    return m_value;
            }
        }
    }
}
