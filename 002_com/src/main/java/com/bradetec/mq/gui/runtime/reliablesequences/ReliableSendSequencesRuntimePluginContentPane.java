/*
 * Supplies the send plugin's sequence list as table rows; the columns, menus and cancel action
 * come from the shared base pane.
 */
package com.bradetec.mq.gui.runtime.reliablesequences;

import com.bradetec.ma.plugin.IPlugin;

import java.util.List;

public class ReliableSendSequencesRuntimePluginContentPane extends ReliableSequencesRuntimePluginContentPane {

	public ReliableSendSequencesRuntimePluginContentPane(IPlugin plugin) {
		super(plugin);
	}

	protected List getRowModel(IPlugin plugin) {
		return ((ReliableSendSequencesRuntimePlugin)plugin).getReliableSendSequences();
	}

}
