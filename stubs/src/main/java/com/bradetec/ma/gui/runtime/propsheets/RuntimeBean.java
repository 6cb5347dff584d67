// Stand-in for the management console's RuntimeBean (outside code we do not have).
package com.bradetec.ma.gui.runtime.propsheets;

public class RuntimeBean 
{
}
