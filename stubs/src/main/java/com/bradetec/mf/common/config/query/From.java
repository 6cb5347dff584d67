// Stand-in for the management framework's query From clause (outside code we do not have).
package com.bradetec.mf.common.config.query;

import java.io.Serializable;

/**
 * Which elements a query looks at.
 */
public abstract class From implements Serializable
{
    /** True if the element with this name and type is among the elements looked at. */
    public abstract boolean includes(String elementName, String elementType);

    static String parentOf(String name)
    {
        int i = name.lastIndexOf('/');
        return i <= 0 ? "/" : name.substring(0, i);
    }

    static String normalize(String folder)
    {
        String f = folder.trim();
        while (f.length() > 1 && f.endsWith("/"))
        {
            f = f.substring(0, f.length() - 1);
        }
        return f;
    }
}
