// Stand-in for the management framework's MetricIdentity (outside code we do not have).
package com.bradetec.mf.common.metrics.impl;

import java.io.Serializable;
import java.util.Arrays;

import com.bradetec.mf.common.metrics.IMetricIdentity;

/**
 * A metric name made of components; equal names are equal identities.
 */
public final class MetricIdentity implements IMetricIdentity, Serializable
{
    private final String[] m_components;
    private final String m_name;

    public MetricIdentity(String[] components)
    {
        m_components = components.clone();
        m_name = String.join(".", components);
    }

    public String getName()
    {
        return m_name;
    }

    public String getAbsoluteName()
    {
        return m_name;
    }

    public String[] getNameComponents()
    {
        return m_components.clone();
    }

    /** A 64-bit hash of the name (FNV-1a), the same in every process. */
    public long getHash()
    {
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < m_name.length(); i++)
        {
            h ^= m_name.charAt(i);
            h *= 0x100000001b3L;
        }
        return h;
    }

    public boolean equals(Object o)
    {
        return o instanceof MetricIdentity && Arrays.equals(m_components, ((MetricIdentity)o).m_components);
    }

    public int hashCode()
    {
        return m_name.hashCode();
    }

    public String toString()
    {
        return m_name;
    }
}
