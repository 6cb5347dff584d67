// Stand-in for the management console's ComponentChooserDialog (outside code we do not have).
package com.bradetec.ma.gui.config;

public class ComponentChooserDialog extends com.bradetec.ma.gui.util.JMADialog
{
    public ComponentChooserDialog(java.awt.Window owner, String key)
    {
        super(owner, key);
    }
}
