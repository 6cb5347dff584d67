// Stand-in for the management console's IAssociationEditor (outside code we do not have).
package com.bradetec.ma.gui;

public interface IAssociationEditor 
{
}
