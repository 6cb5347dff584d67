// Stand-in for the management console's JMultiTopicHelperDialog (outside code we do not have).
package com.bradetec.ma.gui.util;

public class JMultiTopicHelperDialog extends JMADialog
{
}
