// Stand-in for the management console's ComponentPropSheet (outside code we do not have).
package com.bradetec.ma.gui.runtime;

public class ComponentPropSheet extends com.bradetec.ma.gui.propsheets.JPropSheetDialog
{
}
