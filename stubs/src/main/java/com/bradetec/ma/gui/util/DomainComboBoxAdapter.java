// Stand-in for the management console's DomainComboBoxAdapter (outside code we do not have).
package com.bradetec.ma.gui.util;

public class DomainComboBoxAdapter extends modelobjects.framework.ViewAspectAdapter
{
}
