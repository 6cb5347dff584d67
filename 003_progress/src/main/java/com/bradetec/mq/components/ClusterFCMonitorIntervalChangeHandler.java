package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.fc.FlowControlMonitor;

/**
 * This class provides a handler for SonicMQ Manageability container. Whenever ClusterFCMonitorInterval is changed
 * through the manageability channel a notification is sent and the corresponding <code>itemModified()</code> is called
 * 
 */

public class ClusterFCMonitorIntervalChangeHandler implements IAttributeChangeHandler
{
	// Not implemented
	public void itemDeleted()
	{
	}
	// called when the attribute(s) changes on the management console
	public void itemModified(Object oDeltaAS)
	{
		// Keys that are added and keys that are modified are handled the same way. Keys that are
		// deleted fall back to the default.
		if(oDeltaAS == null)
			return;
		
		IDeltaAttributeSet as = (IDeltaAttributeSet)oDeltaAS;
		String[] asNewKeys = as.getNewAttributesNames();
		String[] asModKeys = as.getModifiedAttributesNames();
		String[] asRemKeys = as.getDeletedAttributesNames();

		for(int i=0;i<asNewKeys.length;i++)
		{	// getNewValue() should never throw
			try {attributeModified(asNewKeys[i], as.getNewValue( asNewKeys[i] ) );} catch (NotModifiedAttException e) {;}
		}		
		for(int i=0;i<asModKeys.length;i++)
		{
			try {attributeModified(asModKeys[i], as.getNewValue( asModKeys[i] ) );} catch (NotModifiedAttException e) {;}
		}		
		for(int i=0;i<asRemKeys.length;i++)
			attributeDeleted(asRemKeys[i]);
	}
	
	public static void init()
	{
	}

	/**
	 * Negative intervals are ignored. Nothing changes while interbroker is disabled. The new value
	 * is stored in Config and then pushed to the monitor, if a monitor exists.
	 */
	private void attributeModified(String name, Object value)
	{
		if (name.equals("CLUSTER_FC_MONITOR_INTERVAL"))
		{
			// Assumes the value is an Integer; any other type throws ClassCastException.
			int nInterval = ((Integer)value).intValue();

			if ( !Config.ENABLE_INTERBROKER || nInterval < 0 )
				return;

			Config.CLUSTER_FC_MONITOR_INTERVAL = nInterval;

			FlowControlMonitor fcm = AgentRegistrar.getAgentRegistrar().getFCMonitor();

			if ( fcm != null )
				fcm.setMonitorInterval( nInterval );
		}
	}
	
	// Restores the default interval when the attribute is removed
	private void attributeDeleted(String name)
	{
		if (name.equals("CLUSTER_FC_MONITOR_INTERVAL"))
		{
			if ( !Config.ENABLE_INTERBROKER )
				return;
			// 15 is the interval used when the attribute is removed.
			Config.CLUSTER_FC_MONITOR_INTERVAL = 15;

			FlowControlMonitor fcm = AgentRegistrar.getAgentRegistrar().getFCMonitor();

			if ( fcm != null )
				fcm.setMonitorInterval( 15 );
		}
	}	
}
