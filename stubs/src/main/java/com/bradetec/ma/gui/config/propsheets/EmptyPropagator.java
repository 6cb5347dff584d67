// Stand-in for the management console's EmptyPropagator (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

public class EmptyPropagator 
{
}
