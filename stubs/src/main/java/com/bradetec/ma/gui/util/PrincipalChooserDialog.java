// Stand-in for the management console's PrincipalChooserDialog (outside code we do not have).
package com.bradetec.ma.gui.util;

public class PrincipalChooserDialog extends JMADialog
{
    public PrincipalChooserDialog(java.awt.Window owner, String key)
    {
        super(owner, key);
    }
}
