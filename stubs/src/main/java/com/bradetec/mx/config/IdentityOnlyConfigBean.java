// Stand-in for the management framework's config API IdentityOnlyConfigBean (outside code we do not have).
package com.bradetec.mx.config;

import com.bradetec.mx.config.impl.ConfigBeanImpl;
import com.bradetec.mx.config.impl.ConfigServerImpl;

/**
 * A bean known only by its name: what a reference to an element that is not in the store reads as.
 */
public class IdentityOnlyConfigBean extends ConfigBeanImpl
{
    public IdentityOnlyConfigBean(ConfigServerImpl server, String name)
    {
        super(server, name, "", "");
    }

    /** True if the bean is known only by its name (its element is not in the store). */
    public static boolean isIdentifiable(IConfigBean bean)
    {
        return bean instanceof IdentityOnlyConfigBean;
    }
}
