// Stand-in for the management console's JConfigDialog (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

public class JConfigDialog extends com.bradetec.ma.gui.propsheets.JPropSheetDialog
{
}
