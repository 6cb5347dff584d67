// Stand-in for the management console's JPropSheetDialog (outside code we do not have).
package com.bradetec.ma.gui.propsheets;

public class JPropSheetDialog extends com.bradetec.ma.gui.util.JMADialog
{
}
