// Stand-in for the management framework's configuration Query (outside code we do not have).
package com.bradetec.mf.common.config.query;

import java.io.Serializable;

import com.bradetec.mf.common.config.IElement;

/**
 * Selects elements: those a From clause includes and a Where clause (if any) accepts.
 */
public class Query implements Serializable
{
    private From m_from;
    private Where m_where;

    public Query()
    {
    }

    public Query setFrom(From from)
    {
        m_from = from;
        return this;
    }

    public Query setWhere(Where where)
    {
        m_where = where;
        return this;
    }

    public From getFrom()
    {
        return m_from;
    }

    public boolean matches(IElement element)
    {
        if (m_from != null && !m_from.includes(element.getIdentity().getName(), element.getIdentity().getType()))
        {
            return false;
        }
        return m_where == null || m_where.matches(element);
    }
}
