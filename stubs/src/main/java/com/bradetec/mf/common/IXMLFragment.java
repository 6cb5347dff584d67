// Stand-in for the management framework's IXMLFragment (outside code we do not have).
package com.bradetec.mf.common;

/**
 * A runtime value that can describe itself as an XML fragment.
 */
public interface IXMLFragment
{
    String toXMLFragment();
}
