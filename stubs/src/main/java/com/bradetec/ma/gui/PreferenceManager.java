// Stand-in for the management console's PreferenceManager (outside code we do not have).
package com.bradetec.ma.gui;

public class PreferenceManager 
{
}
