// Stand-in for the management framework's config API IConfigPrototype (outside code we do not have).
package com.bradetec.mx.config;

import java.util.Set;

import com.bradetec.mx.config.impl.AttributeMapImpl;

/**
 * A prototype (template) bean; its instances take their unset attributes from it.
 */
public interface IConfigPrototype extends IConfigBean
{
    /** The beans made from this prototype. */
    Set getPrototypeInstances() throws ConfigServiceException;

    AttributeMapImpl getMetaAttributes();
}
