// Stand-in for the management console's JConfigDialog (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

import java.awt.Window;

import com.bradetec.ma.gui.propsheets.JPropSheetDialog;

/**
 * A property sheet over a configuration model (a ConfigBeanModel); the meta data is the config
 * type or attribute description of what it edits.
 */
public class JConfigDialog extends JPropSheetDialog
{
    public JConfigDialog(Window owner, String resourceKey, Object modelMetaData)
    {
        super(owner, resourceKey, modelMetaData);
    }

    public JConfigDialog(Window owner, String resourceKey)
    {
        super(owner, resourceKey, (Object)null);
    }
}
