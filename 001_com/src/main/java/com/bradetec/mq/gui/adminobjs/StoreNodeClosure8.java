package com.bradetec.mq.gui.adminobjs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * KeyAdapter for the destination table that provides tab and up/down key
 * navigation when the explorer runs with its 1.1 workarounds enabled.
 */
class StoreNodeClosure8 extends KeyAdapter
	{

		private final StoreNode.UI ui;

	StoreNodeClosure8(StoreNode.UI ui)
	{
		this.ui = ui;
	}

		public void keyPressed(KeyEvent e)
		{
			// Without the 1.1 workarounds nothing is done here, so the table keeps its own key
			// handling.
			if (ExplorerClient.explorer.use11Workarounds)
				{
					switch (e.getKeyCode())
						{
							case KeyEvent.VK_TAB :
								ExplorerClient.explorer.tabSupport(ui.storeNode.destinationTable, e);
								break;

							// Every key other than tab goes to the up/down handler, not only the
							// arrow keys.
							default :
								ExplorerClient.explorer.upDownSupport(ui.storeNode.destinationTable, e);
								break;
						}

				}
		}
}
