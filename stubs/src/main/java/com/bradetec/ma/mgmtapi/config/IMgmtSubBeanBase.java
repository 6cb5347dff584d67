// Stand-in for the management API's IMgmtSubBeanBase (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

/**
 * A group of attributes inside a bean (a nested attribute map).
 */
public interface IMgmtSubBeanBase extends IMgmtBase
{
    void removeAttribute(String name) throws MgmtException;

    boolean getBooleanAttribute(String name) throws MgmtException;

    void setBooleanAttribute(String name, boolean value) throws MgmtException;
}
