// Stand-in for the management framework's config API IConfigType (outside code we do not have).
package com.bradetec.mx.config;

import java.util.Set;

/**
 * A configuration type (e.g. MQ_BROKER) of one version: the attributes its beans have. It is
 * also the description of its beans' top-level attribute map.
 */
public interface IConfigType extends IAttributeDescription
{
    String getName();

    String getVersion();

    IConfigServer getConfigServer();

    IAttributeDescription getAttributeDescription(IConfigPath path);

    /** The paths of the type's top-level attributes. */
    Set getAttributePaths();
}
