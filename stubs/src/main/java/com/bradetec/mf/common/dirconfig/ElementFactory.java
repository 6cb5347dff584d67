// Stand-in for the directory service's ElementFactory (outside code we do not have).
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.impl.Element;

/**
 * Makes new, empty, writable elements.
 */
public final class ElementFactory
{
    private ElementFactory()
    {
    }

    public static IDirElement createElement(String name, String type, String releaseVersion)
    {
        return new Element(InMemoryDirectory.normalize(name), type, releaseVersion);
    }
}
