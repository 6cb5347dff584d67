// Stand-in for the management console's JMultiTopicHelperDialog (outside code we do not have).
package com.bradetec.ma.gui.util;

public class JMultiTopicHelperDialog extends JMADialog
{
    public JMultiTopicHelperDialog(java.awt.Window owner, String key)
    {
        super(owner, key);
    }
}
