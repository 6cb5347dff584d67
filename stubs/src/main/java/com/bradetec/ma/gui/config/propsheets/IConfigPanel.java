// Stand-in for the management console's IConfigPanel (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

public interface IConfigPanel 
{
}
