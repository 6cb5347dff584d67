// Stand-in for the management API's IMgmtBase (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;

/**
 * Anything of the management API that holds attributes: a bean, a part of a bean, or a map.
 */
public interface IMgmtBase
{
    MgmtBeanFactory getMgmtBeanFactory();

    /** The config element this belongs to. */
    IConfigBean getConfigBean();

    /** The attribute map this reads and writes. */
    IAttributeMap getAttributeMap();
}
