/*
 * Contract for UI nodes that can redraw their interface on request through refreshUI.
 */
package com.bradetec.mq.gui.certificate;

public interface IRefreshableUINode {
	
	public void refreshUI() ;
	
}
