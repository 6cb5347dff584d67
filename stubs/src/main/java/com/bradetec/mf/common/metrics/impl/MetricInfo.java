// Stand-in for the management framework's MetricInfo (outside code we do not have).
package com.bradetec.mf.common.metrics.impl;

import java.io.Serializable;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;

/**
 * Describes a metric; a hidden metric is not offered to management clients.
 */
public final class MetricInfo implements IMetricInfo, Serializable
{
    private final IMetricIdentity m_id;
    private final short m_valueType;
    private final String m_description;
    private final boolean m_instanceMetric;
    private final boolean m_dynamic;
    private final boolean m_highAlerts;
    private final boolean m_lowAlerts;
    private final String m_units;
    private boolean m_hidden;

    public MetricInfo(IMetricIdentity id, short valueType, String description, boolean instanceMetric, boolean dynamic,
                      boolean highAlerts, boolean lowAlerts, String units)
    {
        m_id = id;
        m_valueType = valueType;
        m_description = description;
        m_instanceMetric = instanceMetric;
        m_dynamic = dynamic;
        m_highAlerts = highAlerts;
        m_lowAlerts = lowAlerts;
        m_units = units;
    }

    public IMetricIdentity getMetricIdentity()
    {
        return m_id;
    }

    public short getValueType()
    {
        return m_valueType;
    }

    public String getDescription()
    {
        return m_description;
    }

    public boolean isInstanceMetric()
    {
        return m_instanceMetric;
    }

    public boolean isDynamic()
    {
        return m_dynamic;
    }

    public boolean supportsHighThresholdAlerts()
    {
        return m_highAlerts;
    }

    public boolean supportsLowThresholdAlerts()
    {
        return m_lowAlerts;
    }

    public String getUnits()
    {
        return m_units;
    }

    public boolean isHidden()
    {
        return m_hidden;
    }

    public void setHidden(boolean hidden)
    {
        m_hidden = hidden;
    }

    public String toString()
    {
        return m_id + " (" + m_description + ")";
    }
}
