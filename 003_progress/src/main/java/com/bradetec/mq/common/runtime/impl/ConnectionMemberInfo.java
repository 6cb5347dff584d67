package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IConnectionMemberInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Identity of one connection member. The type is the display type the broker derives from the
 * member's application id (see BrokerSecurityContextDisplayInfo).
 */
public class ConnectionMemberInfo implements IConnectionMemberInfo, Serializable
{
    static final long serialVersionUID = -5370346411096733427L;

    /**
     * Indexed by the type code, so the order must match the codes in
     * IConnectionMemberInfo.getType, from 0 Unknown to 11 Queue Credit.
     */
    private static final String[] TYPE_NAMES = {
        "Unknown",
        "Connection",
        "Cluster Connection",
        "Routing Connection",
        "Session",
        "Topic Subscriber",
        "Durable Subscriber",
        "Queue Receiver",
        "Queue Browser",
        "Topic Credit",
        "Durable Credit",
        "Queue Credit",
    };

    private String m_name;
    private short m_type;
    private Long m_ref;
    private Long m_parentRef;
    private ArrayList m_childRefs;

    ConnectionMemberInfo(String name, short type, Long ref, Long parentRef, ArrayList childRefs)
    {
        m_name = name;
        m_type = type;
        m_ref = ref;
        m_parentRef = parentRef;
        m_childRefs = childRefs;
    }

    public String getName()
    {
        return m_name;
    }

    public short getType()
    {
        return m_type;
    }

    /**
     * An out-of-range type reads as "Unknown".
     */
    public String getTypeString()
    {
        // Without this check, a short outside 0 to 11 would throw ArrayIndexOutOfBoundsException.
        if (m_type < 0 || m_type >= TYPE_NAMES.length)
            return TYPE_NAMES[0];
        return TYPE_NAMES[m_type];
    }

    public Long getRef()
    {
        return m_ref;
    }

    public Long getParentRef()
    {
        return m_parentRef;
    }

    public ArrayList getChildRefs()
    {
        return m_childRefs;
    }

    public String toString()
    {
        // A member of type 4 named s1 prints as "[Session] s1".
        return "[" + getTypeString() + "] " + m_name;
    }
}
