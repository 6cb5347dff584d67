/*
 * Runnable that opens the workspace at the container holding the current broker's backup broker,
 * found by reading the backup reference from the plugin model's config bean and dropping the last
 * path segment of its name.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.IConfigBean;

class BrokerPluginClosure implements Runnable {
	private final BrokerPlugin.GoToBackupBrokerAction action;

	BrokerPluginClosure(BrokerPlugin.GoToBackupBrokerAction action) {
		this.action = action;
	}

	public void run() {
		ConfigBeanModel cfgModel = (ConfigBeanModel) action.getPlugin()
				.getModel();
		IConfigBean cfgBean = (IConfigBean) cfgModel.getData();
		IConfigBean backup = (IConfigBean) cfgBean
				.getAttribute(BrokerPlugin.REF_BACKUPBROKER);

		// get plugin context and go to parent context.
		IPluginContext ctx = action.getPlugin().getPluginContext();
		// The name is treated as a slash-separated path, so "/brokers/B2" gives the parent
		// "/brokers".
		String backupName = backup.getName();
		// get backups parent container.
		String backParentURL = backupName.substring(0, backupName
				.lastIndexOf("/"));

		ctx.getWorkspace().goToConfiguration(backParentURL, true);
	}
}
