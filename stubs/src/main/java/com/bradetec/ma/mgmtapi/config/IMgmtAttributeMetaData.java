// Stand-in for the management API's IMgmtAttributeMetaData (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

/**
 * What the config type says about one attribute of a bean.
 */
public interface IMgmtAttributeMetaData
{
    String getName();

    /** The description the config type holds for the attribute. */
    Object getAttributeDescription();
}
