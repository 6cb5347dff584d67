// Stand-in for the management console's DomainConnectionModel (outside code we do not have).
package com.bradetec.ma.gui.domain;

public class DomainConnectionModel 
{
}
