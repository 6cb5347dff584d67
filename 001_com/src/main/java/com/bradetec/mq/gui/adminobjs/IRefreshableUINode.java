package com.bradetec.mq.gui.adminobjs;

/**
 * Implemented by tree nodes whose UI can be rebuilt on request.
 */
public interface IRefreshableUINode {

	/**
	 * Refreshes the UI of this node.
	 */	
	void refreshUI();

}
