/*
 * Applies cluster connection, ping and flow control settings from configuration deltas to the
 * shared static Config fields. For the cluster flow control interval it also updates the live
 * FlowControlMonitor when one is registered. itemModified feeds new and modified values to
 * attributeModified and deleted names to attributeDeleted, which writes fixed defaults. Timeout
 * and ping settings apply in any mode. The flow control, flow-to-disk and client interval settings
 * take effect only when interbroker mode is enabled.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.fc.FlowControlMonitor;

/**
 * Applies cluster timeout, ping and flow control setting changes to the broker configuration.
 */
public class ClusterChangeHandler implements IAttributeChangeHandler
{
    public static void init()
    {
    }

    @Override
    public void itemDeleted()
    {
    }

    @Override
    public void itemModified(Object newValue)
    {
        // A null delta is ignored.
        if (newValue == null)
        {
            return;
        }

        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;

        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();

        for (int i = 0; i < newAttributes.length; i++)
        {
            // Values for which getNewValue raises NotModifiedAttException are skipped. Deletions
            // are processed only after all sets.
            try
            {
                attributeModified(newAttributes[i], delta.getNewValue(newAttributes[i]));
            }
            catch (NotModifiedAttException e)
            {
                // ignored
            }
        }

        for (int i = 0; i < modifiedAttributes.length; i++)
        {
            try
            {
                attributeModified(modifiedAttributes[i], delta.getNewValue(modifiedAttributes[i]));
            }
            catch (NotModifiedAttException e)
            {
                // ignored
            }
        }

        for (int i = 0; i < deletedAttributes.length; i++)
        {
            attributeDeleted(deletedAttributes[i]);
        }
    }

    private void attributeModified(String attribute, Object value)
    {
        if (attribute.equals("CLUSTER_BROKER_CONNECT_TIMEOUT"))
        {
            // Timing values are scaled by 1000 before being stored. A configured 30 becomes 30000,
            // the same figure attributeDeleted restores for the connect timeout and the ping
            // interval.
            int newValue = ((Integer) value).intValue();
            Config.CLUSTER_CONNECT_TIMEOUT = newValue * 1000;
        }
        else if (attribute.equals("CLUSTER_BROKER_PING_INTERVAL"))
        {
            int newValue = ((Integer) value).intValue();
            Config.CLUSTER_PING_INTERVAL = newValue * 1000;
        }
        else if (attribute.equals("CLUSTER_BROKER_PING_TIMEOUT"))
        {
            int newValue = ((Integer) value).intValue();
            Config.CLUSTER_PING_TIMEOUT = newValue * 1000;
        }
        else if (attribute.equals("CLUSTER_FC_MONITOR_INTERVAL"))
        {
            int newValue = ((Integer) value).intValue();
            // A negative interval is ignored entirely, leaving both Config and the monitor
            // unchanged; zero is accepted.
            if (Config.ENABLE_INTERBROKER && newValue >= 0)
            {
                Config.BROKER_FC_MONITOR_INTERVAL = newValue;

                // The monitor may be absent. Config is updated in either case, and the running
                // monitor only when one is returned.
                FlowControlMonitor fcm = AgentRegistrar.getAgentRegistrar().getFCMonitor();

                if (fcm != null)
                {
                    fcm.setMonitorInterval(newValue);
                }
            }
        }
        else if (attribute.equals("CLUSTER_FLOW_TO_DISK"))
        {
            if (Config.ENABLE_INTERBROKER)
            {
                // The cast expects a Boolean value; any other type fails with ClassCastException.
                Config.FLOW_TO_DISK = ((Boolean) value).booleanValue();
            }
        }
        else if (attribute.equals("CLIENT_DEFAULT_FC_MONITOR_INTERVAL"))
        {
            if (Config.ENABLE_INTERBROKER)
            {
                int newValue = ((Integer) value).intValue();
                // Same clamp as BrokerNotificationConfigChangeHandler: zero stays zero, and any
                // other value is raised to at least CLIENT_DEFAULT_FC_MONITOR_INTERVAL_MIN.
                newValue = (newValue == 0) ? 0 : Math.max(newValue, Config.CLIENT_DEFAULT_FC_MONITOR_INTERVAL_MIN);

                Config.CLIENT_DEFAULT_FC_MONITOR_INTERVAL = newValue;
            }
        }
    }

    private void attributeDeleted(String attribute)
    {
        // Defaults are written already in scaled form: 30000, 30000 and 60000 match inputs of 30,
        // 30 and 60 passed through attributeModified.
        if (attribute.equals("CLUSTER_BROKER_CONNECT_TIMEOUT"))
        {
            // Set the values to defaults.
            Config.CLUSTER_CONNECT_TIMEOUT = 30000;
        }
        else if (attribute.equals("CLUSTER_BROKER_PING_INTERVAL"))
        {
            // Set the values to defaults.
            Config.CLUSTER_PING_INTERVAL = 30000;
        }
        else if (attribute.equals("CLUSTER_BROKER_PING_TIMEOUT"))
        {
            // Set the values to defaults.
            Config.CLUSTER_PING_TIMEOUT = 60000;
        }
        else if (attribute.equals("CLUSTER_FC_MONITOR_INTERVAL"))
        {
            if (Config.ENABLE_INTERBROKER)
            {
                // Set the values to defaults.
                int newValue = 15;
                // Restores 15 in both Config and the running monitor, following the modify path,
                // which also stores this interval unscaled.
                Config.BROKER_FC_MONITOR_INTERVAL = newValue;

                FlowControlMonitor fcm = AgentRegistrar.getAgentRegistrar().getFCMonitor();
                if (fcm != null)
                {
                    fcm.setMonitorInterval(newValue);
                }
            }
        }
        else if (attribute.equals("CLUSTER_FLOW_TO_DISK"))
        {
            // Set the values to defaults.
            if (Config.ENABLE_INTERBROKER)
            {
                Config.FLOW_TO_DISK = false;
            }
        }
        else if (attribute.equals("CLIENT_DEFAULT_FC_MONITOR_INTERVAL"))
        {
            // Set the values to defaults.
            if (Config.ENABLE_INTERBROKER)
            {
                // Restores 60, matching the non-interbroker default in
                // BrokerNotificationConfigChangeHandler.
                Config.CLIENT_DEFAULT_FC_MONITOR_INTERVAL = 60;
            }
        }
    }
}
