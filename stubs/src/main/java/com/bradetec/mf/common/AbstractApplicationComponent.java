// Stand-in for the management framework's AbstractApplicationComponent, the base of managed components (outside code we do not have).
package com.bradetec.mf.common;

import java.util.ArrayList;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.INotification;

/**
 * Base of a component hosted by a container: keeps its context, its state (see
 * IComponentState) and its trace mask, and sends state notifications.
 */
public abstract class AbstractApplicationComponent
{
    /** Trace mask bits every component offers. */
    public static final int TRACE_VERBOSE = 0x1;
    public static final int TRACE_STATE_CHANGES = 0x2;
    public static final int TRACE_OPERATIONS = 0x4;
    public static final int TRACE_NOTIFICATIONS = 0x8;

    private static final String TRACE_MASK_VALUES =
        "1=verbose,2=state changes,4=operations invoked,8=notifications";

    protected IComponentContext m_context;
    protected volatile short m_state = IComponentState.STATE_UNKNOWN;
    protected volatile int m_traceMask;
    /** When the component last went online (milliseconds), 0 while it is not online. */
    protected volatile long m_startTime;

    /**
     * Called once by the container before start.
     */
    public void init(IComponentContext context)
    {
        m_context = context;
        m_state = IComponentState.STATE_OFFLINE;
    }

    /**
     * Called by the container to start the component; the component is online afterwards.
     */
    public void start()
    {
        short old = m_state;
        m_state = IComponentState.STATE_ONLINE;
        m_startTime = System.currentTimeMillis();
        sendStateNotification(IComponentState.STATE_ONLINE, old, (short)0);
    }

    /**
     * Called by the container to stop the component; the component is offline afterwards.
     */
    public void stop()
    {
        short old = m_state;
        m_state = IComponentState.STATE_OFFLINE;
        m_startTime = 0;
        sendStateNotification(IComponentState.STATE_OFFLINE, old, (short)0);
    }

    /**
     * Called once by the container after the last stop.
     */
    public void destroy()
    {
        m_state = IComponentState.STATE_UNKNOWN;
    }

    /**
     * Called by the container when a configuration element the component watches changes.
     */
    public void handleElementChange(IElementChange elementChange)
    {
    }

    /**
     * Called by the container when a file the component registered interest in changes.
     */
    public void handleFileChange(IFSElementChange change)
    {
    }

    public Short getState()
    {
        return Short.valueOf(m_state);
    }

    public String getStateString()
    {
        return IComponentState.STATE_TEXT[m_state];
    }

    protected void setState(short state)
    {
        short old = m_state;
        m_state = state;
        if (old != state)
        {
            sendStateNotification(state, old, (short)0);
        }
    }

    /**
     * Sends the "System.State.Online" (or Offline, ...) notification.
     */
    protected void sendStateNotification(int state, int previousState, short reason)
    {
        if (m_context == null)
        {
            return;
        }
        INotification n = m_context.createNotification((short)1, "State", IComponentState.STATE_TEXT[state], 3);
        n.setAttribute("PreviousState", Short.valueOf((short)previousState));
        n.setAttribute("StateReason", Short.valueOf(reason));
        m_context.sendNotification(n);
    }

    public Integer getTraceMask()
    {
        return Integer.valueOf(m_traceMask);
    }

    public void setTraceMask(Integer traceMask)
    {
        m_traceMask = traceMask.intValue();
    }

    /** The trace mask bits this component understands, as "bit=name,bit=name". */
    public String getTraceMaskValues()
    {
        return TRACE_MASK_VALUES;
    }

    /**
     * The current values of the metrics named (with their instances); values are computed on each
     * call, so every call is a refresh.
     */
    public IMetricsData getMetricsData(IMetricIdentity[] ids, Boolean refresh)
    {
        return m_context.getMetricsManager().getMetricsData(ids, false);
    }

    /** The enabled metrics (instances) that are or lie under those named; all with null. */
    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] ids)
    {
        IMetricIdentity[] enabled = m_context.getMetricsManager().getEnabledMetrics();
        if (ids == null)
        {
            return enabled;
        }
        ArrayList<IMetricIdentity> result = new ArrayList<IMetricIdentity>();
        for (IMetricIdentity e : enabled)
        {
            for (IMetricIdentity id : ids)
            {
                if (e.equals(id) || e.getName().startsWith(id.getName() + "."))
                {
                    result.add(e);
                    break;
                }
            }
        }
        return result.toArray(new IMetricIdentity[result.size()]);
    }

    public MBeanAttributeInfo[] getAttributeInfos()
    {
        return new MBeanAttributeInfo[0];
    }

    public MBeanOperationInfo[] getOperationInfos()
    {
        return new MBeanOperationInfo[0];
    }

    public MBeanNotificationInfo[] getNotificationInfos()
    {
        return new MBeanNotificationInfo[0];
    }
}
