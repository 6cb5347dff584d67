// Stand-in for the management framework's notification implementation (outside code we do not have).
package com.bradetec.mf.framework.agent;

import java.util.LinkedHashMap;

import com.bradetec.mf.common.runtime.INotification;

/**
 * A management notification: category, sub-category, event name, severity and attributes.
 */
final class Notification implements INotification
{
    private final String m_source;
    private final short m_category;
    private final String m_subCategory;
    private final String m_eventName;
    private final int m_severityLevel;
    private final long m_timeStamp = System.currentTimeMillis();
    private final LinkedHashMap<String, Object> m_attributes = new LinkedHashMap<String, Object>();
    private short m_logType = 1;

    Notification(String source, short category, String subCategory, String eventName, int severityLevel)
    {
        m_source = source;
        m_category = category;
        m_subCategory = subCategory;
        m_eventName = eventName;
        m_severityLevel = severityLevel;
    }

    public short getCategory()
    {
        return m_category;
    }

    public String getSubCategory()
    {
        return m_subCategory;
    }

    public String getEventName()
    {
        return m_eventName;
    }

    public int getSeverityLevel()
    {
        return m_severityLevel;
    }

    public String getType()
    {
        return CATEGORY_TEXT[m_category] + "." + m_subCategory + "." + m_eventName;
    }

    public synchronized void setAttribute(String name, Object value)
    {
        m_attributes.put(name, value);
    }

    public synchronized Object getAttribute(String name)
    {
        return m_attributes.get(name);
    }

    public void setLogType(short logType)
    {
        m_logType = logType;
    }

    public short getLogType()
    {
        return m_logType;
    }

    public long getTimeStamp()
    {
        return m_timeStamp;
    }

    public synchronized String toString()
    {
        StringBuilder sb = new StringBuilder(getType()).append(" from ").append(m_source);
        for (java.util.Map.Entry<String, Object> e : m_attributes.entrySet())
        {
            Object v = e.getValue();
            sb.append(", ").append(e.getKey()).append('=').append(v instanceof Object[] ? java.util.Arrays.toString((Object[])v) : String.valueOf(v));
        }
        return sb.toString();
    }
}
