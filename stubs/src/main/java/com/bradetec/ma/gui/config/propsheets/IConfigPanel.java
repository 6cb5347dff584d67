// Stand-in for the management console's IConfigPanel (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

import javax.swing.JPanel;

/**
 * A panel of fields that a configuration property sheet builds and binds through it.
 */
public interface IConfigPanel
{
    JPanel getPanelComponent();

    String getTitle();

    void initUI(JConfigDialog dialog) throws Exception;

    void initForm(JConfigDialog dialog) throws Exception;

    void cleanup() throws Exception;
}
