package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IConnectionMemberDetails;
import com.bradetec.mq.common.runtime.IConnectionMemberInfo;
import com.bradetec.mq.common.runtime.IDestination;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Runtime details of one connection member. The state is the broker's client context state:
 * -1 unregistered, 0 disconnected, 1 pending reconnect, 2 to 7 the stages of connecting and
 * restoring, 8 active.
 */
public class ConnectionMemberDetails implements IConnectionMemberDetails, Serializable
{
    static final long serialVersionUID = 6043356307154980123L;

    private IConnectionMemberInfo m_info;
    private int m_state;
    private long m_timeConnected;
    private long m_timeOfLastStateChange;
    private IDestination m_destination;
    /**
     * Starts empty and is returned itself by getProperties, so the broker fills it in place after
     * construction.
     */
    private HashMap m_properties = new HashMap();

    ConnectionMemberDetails(IConnectionMemberInfo info, int state, long timeConnected,
                            long timeOfLastStateChange, IDestination destination)
    {
        m_info = info;
        m_state = state;
        m_timeConnected = timeConnected;
        m_timeOfLastStateChange = timeOfLastStateChange;
        m_destination = destination;
    }

    public IConnectionMemberInfo getInfo()
    {
        return m_info;
    }

    public String getStateString()
    {
        // Only states -1, 0, 1, 6 and 8 have their own names. States 2 to 5, state 7 and any
        // unexpected value read as Connecting with the number; state 3 gives "Connecting (3)".
        switch (m_state)
        {
            case -1:
                return "Unregistered";
            case 0:
                return "Disconnected";
            case 1:
                return "Pending Reconnect";
            case 6:
                return "Restoring";
            case 8:
                return "Active";
            default:
                return "Connecting (" + m_state + ")";
        }
    }

    public long getTimeConnected()
    {
        return m_timeConnected;
    }

    public long getTimeOfLastStateChange()
    {
        return m_timeOfLastStateChange;
    }

    public IDestination getDestination()
    {
        return m_destination;
    }

    public Map getProperties()
    {
        return m_properties;
    }
}
