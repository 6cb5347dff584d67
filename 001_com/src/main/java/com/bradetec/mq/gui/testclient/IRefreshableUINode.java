package com.bradetec.mq.gui.testclient;

/**
 * Implemented by tree nodes whose panels can be asked to reload their displayed data.
 */
public interface IRefreshableUINode
{

    ///////////////////////// instance methods /////////////////////////////////
    /**
     * Invokes the refresh of this uinode's components,
     * refreshing data as necessary.
     */
    public void refreshUI();

}
