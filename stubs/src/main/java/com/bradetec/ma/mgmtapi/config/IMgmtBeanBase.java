// Stand-in for the management API's IMgmtBeanBase (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

/**
 * A bean over one config element.
 */
public interface IMgmtBeanBase extends IMgmtBase
{
    String getConfigBeanName();

    String getConfigBeanNameTail();

    boolean isNewBean();

    void setParent(IMgmtBeanBase parent);

    IMgmtBeanBase getParent();

    String getStringAttribute(String name) throws MgmtException;
}
