// Stand-in for the management framework's IXMLFragment (outside code we do not have).
package com.bradetec.mf.common;

public interface IXMLFragment
{
}
