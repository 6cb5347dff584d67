// Stand-in for the management API's MgmtBeanBase (outside code we do not have).
package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

/**
 * A bean over one config element of the factory's config server: made new by createBean or
 * loaded by loadBean, written back by saveBean, removed by deleteBean. Its attributes are the
 * element's.
 */
public class MgmtBeanBase extends MgmtAttributeAccess implements IMgmtBeanBase
{
    private final MgmtBeanFactory m_factory;
    private IConfigBean m_configBean;
    private boolean m_isNew;
    private boolean m_saving;
    private boolean m_deleting;
    protected IMgmtBeanBase m_parent;
    private final java.util.HashMap<String, String> m_properties = new java.util.HashMap<String, String>();

    public MgmtBeanBase(MgmtBeanFactory factory)
    {
        m_factory = factory;
    }

    public MgmtBeanFactory getMgmtBeanFactory()
    {
        return m_factory;
    }

    public IConfigBean getConfigBean()
    {
        return m_configBean;
    }

    /** Wraps an element that is already loaded. */
    public void setConfigBean(IConfigBean configBean)
    {
        m_configBean = configBean;
        m_isNew = false;
    }

    public IAttributeMap getAttributeMap()
    {
        return m_configBean;
    }

    protected IConfigServer getConfigServer() throws MgmtException
    {
        return m_factory.getConfigServer();
    }

    /**
     * Makes a new element of the given type and versions under the name; it is stored by
     * saveBean.
     */
    public void createBean(String name, String type, String configVersion, String productVersion) throws MgmtException
    {
        createBean(name, type, configVersion, productVersion, false);
    }

    /**
     * Makes a new element of the given type and versions under the name, as a template when
     * asked; it is stored by saveBean.
     */
    public void createBean(String name, String type, String configVersion, String productVersion, boolean isTemplate)
        throws MgmtException
    {
        try
        {
            m_configBean = getConfigServer().createConfigBean(name, type, configVersion, isTemplate);
            m_isNew = true;
            m_properties.put("_TYPE", type);
            m_properties.put("_C_VERSION", configVersion);
            if (productVersion != null)
            {
                m_properties.put("_P_VERSION", productVersion);
            }
            createGroups(this);
            for (java.lang.reflect.Field f : getClass().getFields())
            {
                // the type's fixed values: its constants NAME_FIXED, for attribute NAME
                if (f.getName().endsWith("_FIXED") && java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                {
                    m_configBean.setAttribute(f.getName().substring(0, f.getName().length() - "_FIXED".length()), f.get(null));
                }
            }
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to create " + type + " bean " + name, ex);
        }
    }

    /**
     * Makes, in a new element, every group of its type that is always there: those the bean's
     * class reads with getX() and cannot make anew with createX() (those are optional), and so on
     * in each group made.
     */
    private static void createGroups(Object owner) throws Exception
    {
        for (java.lang.reflect.Method m : owner.getClass().getMethods())
        {
            if (m.getName().startsWith("get") && m.getParameterCount() == 0
                && com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase.class.isAssignableFrom(m.getReturnType()))
            {
                try
                {
                    owner.getClass().getMethod("create" + m.getName().substring(3));
                }
                catch (NoSuchMethodException required)
                {
                    createGroups(m.invoke(owner));
                }
            }
        }
    }

    /** Loads the element of the given type stored under the name. */
    public void loadBean(String name, String type) throws MgmtException
    {
        Object element;
        try
        {
            element = getConfigServer().loadConfigElement(name);
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to load " + name, ex);
        }
        if (!(element instanceof IConfigBean))
        {
            throw new MgmtException("No " + type + " bean named " + name);
        }
        IConfigBean bean = (IConfigBean)element;
        if (type != null && bean.getConfigType() != null && !type.equals(bean.getConfigType().getName()))
        {
            throw new MgmtException(name + " is a " + bean.getConfigType().getName() + ", not a " + type);
        }
        m_configBean = bean;
        m_isNew = false;
    }

    /**
     * Saves a bean for the factory: runs the bean's own saveBean. A bean whose saveBean hands
     * itself back to the factory is then stored by the base saveBean.
     */
    public static void save(MgmtBeanBase bean) throws Exception
    {
        if (bean.m_saving)
        {
            bean.storeElement();
            return;
        }
        bean.m_saving = true;
        try
        {
            bean.saveBean();
        }
        finally
        {
            bean.m_saving = false;
        }
    }

    /**
     * Deletes a bean for the factory: runs the bean's own deleteBean. A bean whose deleteBean
     * hands itself back to the factory is then removed by the base deleteBean.
     */
    public static void delete(MgmtBeanBase bean) throws Exception
    {
        if (bean.m_deleting)
        {
            bean.removeElement();
            return;
        }
        bean.m_deleting = true;
        try
        {
            bean.deleteBean();
        }
        finally
        {
            bean.m_deleting = false;
        }
    }

    /** Stores the element. A bean stays "new" for the rest of the call that made it. */
    protected void saveBean() throws Exception
    {
        storeElement();
    }

    private void storeElement() throws MgmtException
    {
        if (m_configBean == null)
        {
            throw new MgmtException("Nothing to save");
        }
        try
        {
            getConfigServer().storeConfigElement(m_configBean);
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to save " + getConfigBeanName(), ex);
        }
    }

    protected void deleteBean() throws Exception
    {
        removeElement();
    }

    private void removeElement() throws MgmtException
    {
        try
        {
            getConfigServer().removeConfigElement(getConfigBeanName());
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to delete " + getConfigBeanName(), ex);
        }
    }

    public boolean isNewBean()
    {
        return m_isNew;
    }

    /** The type ("_TYPE"), config version ("_C_VERSION") and product version ("_P_VERSION") the bean was created with. */
    public String getProperty(String name)
    {
        return m_properties.get(name);
    }

    public void setParent(IMgmtBeanBase parent)
    {
        m_parent = parent;
    }

    public IMgmtBeanBase getParent()
    {
        return m_parent;
    }

    public String getConfigBeanName()
    {
        return m_configBean == null ? null : m_configBean.getName();
    }

    /** The folder part of the element's name (before the last '/'). */
    public String getConfigBeanNamePrefix()
    {
        String name = getConfigBeanName();
        int slash = name.lastIndexOf('/');
        return slash <= 0 ? "" : name.substring(0, slash);
    }

    /** The last part of the element's name. */
    public String getConfigBeanNameTail()
    {
        String name = getConfigBeanName();
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /** Makes the folder the element is kept in, when it does not exist yet. */
    public void createFolderElement() throws MgmtException
    {
        String folder = getConfigBeanNamePrefix();
        if (folder.length() > 0 && !m_factory.pathExists(folder))
        {
            m_factory.createFolder(folder);
        }
    }

    /** A name not yet used in this bean's folder. */
    public String createUniqueName(boolean createFolder) throws MgmtException
    {
        return createUniqueName(getConfigBeanNamePrefix(), createFolder);
    }

    /** A name not yet used in the given folder; the folder is made first when asked. */
    public String createUniqueName(String folder, boolean createFolder) throws MgmtException
    {
        if (createFolder && !m_factory.pathExists(folder))
        {
            m_factory.createFolder(folder);
        }
        String name;
        do
        {
            name = folder + "/" + Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(s_counter++);
        }
        while (m_factory.pathExists(name));
        return name;
    }

    private static int s_counter;
}
