package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.impl.MetricsManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentListener;
import progress.message.broker.AgentSender;
import progress.message.broker.BaseAgentQueue;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.LogManager;

/**
 * Holds the broker component's metrics manager. The manager is built once, from the metric
 * descriptions of every broker class that provides metrics (connections, listener, sender, log,
 * queues and store); enabling or disabling metrics records the change in the manager and then
 * lets each provider create or drop its statistics.
 */
public final class BrokerMetricsHelper
{
    /** Default refresh interval of the metrics manager: 30 seconds. */
    private static final long DEFAULT_REFRESH_INTERVAL = 30 * 1000L;
    /** Default collection interval of the metrics manager: 10 minutes. */
    private static final long DEFAULT_COLLECTION_INTERVAL = 10 * 60 * 1000L;

    /** Refresh intervals accepted by setMetricsRefreshInterval, in milliseconds. */
    private static final long MIN_REFRESH_INTERVAL = 1000L;
    /** Collection intervals accepted by setMetricsCollectionInterval, in milliseconds. */
    private static final long MIN_COLLECTION_INTERVAL = 60 * 1000L;

    /**
     * Written only under the init lock; volatile so that callers without the lock see the built
     * manager. It is null until init, so every other method here depends on init having run.
     */
    private static volatile MetricsManager s_metricsManager;

    private BrokerMetricsHelper()
    {
    }

    /**
     * Builds the metrics manager, on the first call only: a reloaded component keeps the manager,
     * its enabled metrics and its intervals. The context keeps it for the component's metrics
     * operations.
     */
    static synchronized void init(IComponentContext context)
    {
        if (s_metricsManager == null)
            s_metricsManager = createMetricsManager();
        context.setMetricsManager(s_metricsManager);
    }

    private static MetricsManager createMetricsManager()
    {
        // Every provider that enableMetrics and disableMetrics call adds its descriptions here, so
        // the manager knows all the metrics they handle.
        List infos = new ArrayList();
        infos.addAll(AgentConnection.getMetricsInfo());
        infos.addAll(AgentListener.getMetricsInfo());
        infos.addAll(AgentSender.getMetricsInfo());
        infos.addAll(LogManager.getMetricsInfo());
        infos.addAll(BaseAgentQueue.getMetricsInfo());
        infos.addAll(BrokerDatabase.getMetricsInfo());

        return new MetricsManager((IMetricInfo[])infos.toArray(new IMetricInfo[infos.size()]),
                                  DEFAULT_REFRESH_INTERVAL, DEFAULT_COLLECTION_INTERVAL);
    }

    /**
     * The registrar the providers register their statistics with (a MetricsManager).
     */
    public static IMetricsRegistrar getMetricsRegistrar()
    {
        return s_metricsManager;
    }

    static void enableMetrics(IMetricIdentity[] ids)
    {
        MetricsManager mgr = s_metricsManager;
        // The manager records the identities as requested, instance names included, before the
        // providers act. A provider that checks its instances against the registrar therefore
        // already sees them enabled.
        mgr.enableMetrics(ids);
        IMetricIdentity[] metrics = toProviderMetrics(mgr, ids);

        // Every provider gets the whole list and acts on the identities it describes.
        AgentConnection.enableMetrics(mgr, metrics);
        AgentListener.enableMetrics(mgr, metrics);
        AgentSender.enableMetrics(mgr, metrics);
        LogManager.enableMetrics(mgr, metrics);
        BaseAgentQueue.enableMetrics(mgr, metrics);
        BrokerDatabase.enableMetrics(mgr, metrics);
    }

    static void disableMetrics(IMetricIdentity[] ids)
    {
        MetricsManager mgr = s_metricsManager;
        // Same order as enabling: the manager first, then the providers.
        mgr.disableMetrics(ids);
        IMetricIdentity[] metrics = toProviderMetrics(mgr, ids);

        AgentConnection.disableMetrics(mgr, metrics);
        AgentListener.disableMetrics(mgr, metrics);
        AgentSender.disableMetrics(mgr, metrics);
        LogManager.disableMetrics(mgr, metrics);
        BaseAgentQueue.disableMetrics(mgr, metrics);
        BrokerDatabase.disableMetrics(mgr, metrics);
    }

    /**
     * The names of the instances the given instance metric can be enabled for: the connections
     * for the connection metrics, the queues for the queue metrics, none for any other metric.
     */
    static String[] getInstanceMetricNames(IMetricIdentity id)
    {
        String[] components = id.getNameComponents();
        // Matched on the first name component only, case-sensitively. An identity with no
        // components gets no instances.
        if (components.length > 0)
        {
            if (components[0].equals("connection"))
                return AgentConnection.getInstanceMetricNames(id);
            if (components[0].equals("queue"))
                return BaseAgentQueue.getInstanceMetricNames(id);
        }
        return new String[0];
    }

    static long getMetricsRefreshInterval()
    {
        return s_metricsManager.getRefreshInterval();
    }

    static void setMetricsRefreshInterval(long millis) throws MFException
    {
        // For example, 500 ms is rejected, and the message reports 0 seconds because the division
        // truncates.
        if (millis < MIN_REFRESH_INTERVAL)
            throw new MFException("Invalid metrics refresh interval: " + (millis / 1000) + " seconds");
        s_metricsManager.setRefreshInterval(millis);
    }

    static long getMetricsCollectionInterval()
    {
        return s_metricsManager.getCollectionInterval();
    }

    static void setMetricsCollectionInterval(long millis) throws MFException
    {
        // Must be at least one minute and no shorter than the current refresh interval. For
        // example, with a refresh interval of 120000, a value of 90000 is rejected and reported as
        // 1 minute.
        if (millis < MIN_COLLECTION_INTERVAL || millis < s_metricsManager.getRefreshInterval())
            throw new MFException("Invalid metrics collection interval: " + (millis / 60000) + " minutes");
        s_metricsManager.setCollectionInterval(millis);
    }

    /**
     * The providers know their metrics by the described identities; an instance metric (the
     * described identity plus an instance name, e.g. queue.messages.Count.Q1) is passed on as its
     * described identity, which makes the provider check its instances against the registrar.
     */
    private static IMetricIdentity[] toProviderMetrics(MetricsManager mgr, IMetricIdentity[] ids)
    {
        // The set keeps the request order and merges duplicates, so the instance metrics of two
        // queues for the same metric reach the providers as one described identity.
        LinkedHashSet result = new LinkedHashSet();
        for (int i = 0; i < ids.length; i++)
        {
            IMetricInfo info = mgr.getMetricInfo(ids[i]);
            // An identity unknown to the manager, or equal to its described identity, is passed on
            // as a new identity built from its name components.
            if (info != null && info.isInstanceMetric() && !info.getMetricIdentity().equals(ids[i]))
                result.add(info.getMetricIdentity());
            else
                result.add(MetricsFactory.createMetricIdentity(ids[i].getNameComponents()));
        }
        return (IMetricIdentity[])result.toArray(new IMetricIdentity[result.size()]);
    }
}
