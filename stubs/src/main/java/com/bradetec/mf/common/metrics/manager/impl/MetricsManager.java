// Stand-in for the management framework's MetricsManager (outside code we do not have).
package com.bradetec.mf.common.metrics.manager.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;

/**
 * Keeps a component's metric infos, which metrics are enabled, and the statistics registered for
 * them, and computes metric values from those statistics.
 */
public class MetricsManager implements IMetricsRegistrar
{
    private final LinkedHashMap<IMetricIdentity, IMetricInfo> m_infos = new LinkedHashMap<IMetricIdentity, IMetricInfo>();
    private final LinkedHashMap<IMetricIdentity, IStatistic> m_metrics = new LinkedHashMap<IMetricIdentity, IStatistic>();
    private final HashSet<IMetricIdentity> m_enabled = new HashSet<IMetricIdentity>();
    private final ArrayList<IStatistic> m_statistics = new ArrayList<IStatistic>();
    private long m_refreshInterval;
    private long m_collectionInterval;

    /**
     * @param infos the metrics the component offers
     * @param refreshInterval milliseconds between metric refreshes
     * @param collectionInterval milliseconds over which rates and averages are computed
     */
    public MetricsManager(IMetricInfo[] infos, long refreshInterval, long collectionInterval)
    {
        for (IMetricInfo i : infos)
        {
            m_infos.put(i.getMetricIdentity(), i);
        }
        m_refreshInterval = refreshInterval;
        m_collectionInterval = collectionInterval;
    }

    public synchronized IMetricInfo getMetricInfo(IMetricIdentity id)
    {
        IMetricInfo info = m_infos.get(id);
        if (info == null)
        {
            String[] c = id.getNameComponents();
            if (c.length > 1)
            {
                String[] p = new String[c.length - 1];
                System.arraycopy(c, 0, p, 0, p.length);
                IMetricInfo parent = m_infos.get(MetricsFactory.createMetricIdentity(p));
                if (parent != null && parent.isInstanceMetric())
                {
                    info = parent;
                }
            }
        }
        return info;
    }

    public synchronized IMetricInfo[] getMetricsInfo()
    {
        return m_infos.values().toArray(new IMetricInfo[m_infos.size()]);
    }

    public synchronized void enableMetrics(IMetricIdentity[] ids)
    {
        for (IMetricIdentity id : ids)
        {
            m_enabled.add(id);
        }
    }

    public synchronized void disableMetrics(IMetricIdentity[] ids)
    {
        for (IMetricIdentity id : ids)
        {
            m_enabled.remove(id);
        }
    }

    public synchronized IMetricIdentity[] getEnabledMetrics()
    {
        return m_enabled.toArray(new IMetricIdentity[m_enabled.size()]);
    }

    public synchronized boolean isInstanceEnabled(IMetricIdentity id)
    {
        return m_enabled.contains(id);
    }

    public synchronized void registerMetric(IMetricIdentity id, IStatistic statistic)
    {
        m_metrics.put(id, statistic);
        registerStatistic(statistic);
    }

    public synchronized void unregisterMetric(IMetricIdentity id)
    {
        m_metrics.remove(id);
    }

    public synchronized void unregisterMetric(IMetricIdentity id, IStatistic statistic)
    {
        if (m_metrics.get(id) == statistic)
        {
            m_metrics.remove(id);
        }
    }

    /** Registers a statistic that is reset and sampled with the others but backs no metric. */
    public synchronized void registerStatistic(IStatistic statistic)
    {
        if (!m_statistics.contains(statistic))
        {
            m_statistics.add(statistic);
        }
    }

    public synchronized long getRefreshInterval()
    {
        return m_refreshInterval;
    }

    public synchronized void setRefreshInterval(long millis)
    {
        m_refreshInterval = millis;
    }

    public synchronized long getCollectionInterval()
    {
        return m_collectionInterval;
    }

    /** A new collection interval restarts the statistics. */
    public void setCollectionInterval(long millis)
    {
        synchronized (this)
        {
            m_collectionInterval = millis;
        }
        reset();
    }

    /** Resets every statistic (its providers are told). */
    public void reset()
    {
        ArrayList<IStatistic> stats;
        synchronized (this)
        {
            stats = new ArrayList<IStatistic>(m_statistics);
        }
        for (IStatistic s : stats)
        {
            s.reset();
        }
    }

    public IMetricsData getAllMetricsData()
    {
        IMetricIdentity[] ids;
        synchronized (this)
        {
            ids = m_metrics.keySet().toArray(new IMetricIdentity[m_metrics.size()]);
        }
        return getMetricsData(ids, false);
    }

    /**
     * The values of the metrics named (each with all its registered instances).
     */
    public IMetricsData getMetricsData(IMetricIdentity[] ids, boolean returnTriggeredAlerts)
    {
        LinkedHashMap<IMetricIdentity, IStatistic> selected = new LinkedHashMap<IMetricIdentity, IStatistic>();
        long interval;
        synchronized (this)
        {
            interval = m_collectionInterval;
            for (IMetricIdentity id : ids)
            {
                String prefix = id.getName() + ".";
                for (Map.Entry<IMetricIdentity, IStatistic> e : m_metrics.entrySet())
                {
                    if (e.getKey().equals(id) || e.getKey().getName().startsWith(prefix))
                    {
                        selected.put(e.getKey(), e.getValue());
                    }
                }
            }
        }
        final long now = System.currentTimeMillis();
        ArrayList<IMetric> metrics = new ArrayList<IMetric>();
        for (Map.Entry<IMetricIdentity, IStatistic> e : selected.entrySet())
        {
            IStatistic s = e.getValue();
            IMetricInfo info = getMetricInfo(e.getKey());
            short valueType = info == null ? IMetricInfo.VALUE : info.getValueType();
            long value;
            if (s instanceof StatisticsFactory.Statistic)
            {
                StatisticsFactory.Statistic st = (StatisticsFactory.Statistic)s;
                st.sample();
                value = st.getMetricValue(valueType, interval);
            }
            else
            {
                value = s.getCurrentValue();
            }
            metrics.add(new Metric(e.getKey(), value, now));
        }
        return new MetricsData(metrics.toArray(new IMetric[metrics.size()]), now);
    }

    /** Metric values computed at one time; serializable, so a remote connector can return them. */
    private static final class MetricsData implements IMetricsData, java.io.Serializable
    {
        private final IMetric[] m_metrics;
        private final long m_time;

        MetricsData(IMetric[] metrics, long time)
        {
            m_metrics = metrics;
            m_time = time;
        }

        public IMetric[] getMetrics()
        {
            return m_metrics.clone();
        }

        public long getCurrencyTimestamp()
        {
            return m_time;
        }
    }

    private static final class Metric implements IMetric, java.io.Serializable
    {
        private final IMetricIdentity m_id;
        private final long m_value;
        private final long m_time;

        Metric(IMetricIdentity id, long value, long time)
        {
            m_id = id;
            m_value = value;
            m_time = time;
        }

        public IMetricIdentity getMetricIdentity()
        {
            return m_id;
        }

        public long getValue()
        {
            return m_value;
        }

        public long getCurrencyTimestamp()
        {
            return m_time;
        }

        public String toString()
        {
            return m_id + "=" + m_value;
        }
    }
}
