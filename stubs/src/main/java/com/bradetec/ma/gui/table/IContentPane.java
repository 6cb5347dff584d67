// Stand-in for the management console's IContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

public interface IContentPane 
{
}
