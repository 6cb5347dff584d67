package com.bradetec.mq.components;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The external authentication domain of the broker's users, as read from the domain descriptor
 * (_MFDomainDescriptor) and kept up to date by the external domain change handlers: whether the
 * domain is external, its name, the group map (external group to broker group), the
 * authentication SPI definition it references (name, class and class path) and the SPI's
 * connection parameters. The broker's registrar creates the authentication SPI from it.
 */
public class ExternalDomainAuthSPIConfig
{
    /**
     * False until the domain descriptor says otherwise. Every other field stays null until it is
     * set, so readers must allow for null.
     */
    private boolean m_externalDomain = false;
    private String m_externalDomainName = null;
    private HashMap m_groupMap = null;
    private String m_referenceName = null;
    private String m_authSPIName = null;
    private String m_className = null;
    private ArrayList m_classpath = null;
    private HashMap m_attributeSettings = null;

    public ExternalDomainAuthSPIConfig()
    {
    }

    /**
     * Every accessor locks this object, so a value set on one thread is seen by the next reader on
     * another thread.
     */
    public synchronized void setExternalDomainFlag(boolean external)
    {
        m_externalDomain = external;
    }

    public synchronized boolean isExternalDomain()
    {
        return m_externalDomain;
    }

    public synchronized void setExternalDomainName(String name)
    {
        m_externalDomainName = name;
    }

    public synchronized String getExternalDomainName()
    {
        return m_externalDomainName;
    }

    /**
     * The map is kept as given, not copied. Later changes the caller makes to it show here, and
     * the lock guards only the reference, not the map's contents.
     */
    public synchronized void setGroupMap(HashMap groupMap)
    {
        m_groupMap = groupMap;
    }

    public synchronized HashMap getGroupMap()
    {
        return m_groupMap;
    }

    /**
     * The name of the configuration element that defines the authentication SPI.
     */
    public synchronized void setReferenceName(String referenceName)
    {
        m_referenceName = referenceName;
    }

    public synchronized String getReferenceName()
    {
        return m_referenceName;
    }

    public synchronized void setAuthSPIName(String authSPIName)
    {
        m_authSPIName = authSPIName;
    }

    public synchronized String getAuthSPIName()
    {
        return m_authSPIName;
    }

    /**
     * The class implementing the authentication SPI; null when no SPI is defined.
     */
    public synchronized void setClassName(String className)
    {
        m_className = className;
    }

    public synchronized String getClassName()
    {
        return m_className;
    }

    /**
     * The class path entries (String) the SPI class is loaded from.
     */
    public synchronized void setClasspath(ArrayList classpath)
    {
        m_classpath = classpath;
    }

    /**
     * The list itself is returned, so a caller that changes it changes this configuration without
     * taking the lock.
     */
    public synchronized ArrayList getClasspath()
    {
        return m_classpath;
    }

    /**
     * The SPI's connection parameters (AUTH_SPI_CONNECTION_PARAMETERS), handed to the SPI as its
     * configuration.
     */
    public synchronized void setAttributeSettings(HashMap attributeSettings)
    {
        m_attributeSettings = attributeSettings;
    }

    public synchronized HashMap getAttributeSettings()
    {
        return m_attributeSettings;
    }
}
