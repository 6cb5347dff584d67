/*
 * Registers the send-sequences node type. The constructor stores its TYPE and DISPLAY_TYPE
 * attributes, and newInstance creates a ReliableSendSequencesRuntimePlugin for each node.
 */
package com.bradetec.mq.gui.runtime.reliablesequences;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mq.gui.runtime.MQChildPluginFactory;

import java.util.Map;

public class ReliableSendSequencesRuntimePluginFactory extends MQChildPluginFactory {
	public static final String PLUGIN_TYPE = "RELIABLE_SEND_SEQUENCES";
	public static final String DISPLAY_TYPE = "Send Sequences";
	
	/**
	 * Key/value attribute pairs, stored as a whole through getAttributes().put.
	 */
	private static final Object[][] ATTRIBUTES = new Object[][] {
	        { "TYPE", PLUGIN_TYPE },
	        { "DISPLAY_TYPE", DISPLAY_TYPE }
	};
	  
	public ReliableSendSequencesRuntimePluginFactory() {
	      getAttributes().put(ATTRIBUTES);
	}

	public IPlugin newInstance(IPluginContext context, String name, Map plugins) throws Exception {
	return new ReliableSendSequencesRuntimePlugin(context, name, plugins); 
	}


}
