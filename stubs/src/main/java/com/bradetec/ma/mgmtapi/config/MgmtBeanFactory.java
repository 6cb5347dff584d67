// Stand-in for the management API's MgmtBeanFactory (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mx.config.ConfigServerFactory;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

/**
 * Makes, loads, saves and deletes the beans of the config types registered with it, against a
 * config server. A registration is a map with "_TYPE" (the config type), "_C_VERSION",
 * "_P_VERSION", "_CLASS" (the bean class, made with the factory as its only argument) and
 * "_CAN_TEMPLATE".
 */
public class MgmtBeanFactory
{
    private final Map m_registrations = new HashMap();
    private IConfigServer m_configServer;

    public MgmtBeanFactory()
    {
    }

    public IConfigServer getConfigServer() throws MgmtException
    {
        if (m_configServer == null)
        {
            throw new MgmtException("The bean factory is not connected");
        }
        return m_configServer;
    }

    public void setConfigServer(IConfigServer configServer)
    {
        m_configServer = configServer;
    }

    /** Works against the configuration kept by the directory service, in one transaction. */
    public void connect(IDirectoryFileSystemService directoryService) throws MgmtException
    {
        try
        {
            m_configServer = ConfigServerFactory.connectTransactedConfigServer(directoryService);
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to connect to the directory service", ex);
        }
    }

    protected void registerBean(Map props)
    {
        m_registrations.put(props.get("_TYPE"), new HashMap(props));
    }

    public Map getRegistration(String type)
    {
        return (Map)m_registrations.get(type);
    }

    /** The names of the stored elements of a type, in order. */
    public List listConfigElements(String type) throws MgmtException
    {
        try
        {
            Set names = getConfigServer().listConfigElements(new Query().setFrom(new FromElementType(type)));
            List result = new ArrayList(names);
            Collections.sort(result);
            return result;
        }
        catch (MgmtException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to list the " + type + " elements", ex);
        }
    }

    /** A bean (of the registered class for the element's type) over a loaded element. */
    public IMgmtBeanBase createBeanObject(IConfigBean configBean) throws MgmtException
    {
        String type = configBean.getConfigType().getName();
        Map registration = getRegistration(type);
        if (registration == null)
        {
            throw new MgmtException("No bean class is registered for " + type);
        }
        try
        {
            Constructor ctor = ((Class)registration.get("_CLASS")).getConstructor(new Class[] { MgmtBeanFactory.class });
            MgmtBeanBase bean = (MgmtBeanBase)ctor.newInstance(new Object[] { this });
            bean.setConfigBean(configBean);
            return bean;
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to make a bean for " + configBean.getName(), ex);
        }
    }

    /** The beans of the elements directly in a folder whose types are registered. */
    public List loadBeansInDirectory(String folder) throws MgmtException
    {
        List result = new ArrayList();
        try
        {
            Set elements = getConfigServer().loadConfigElements(new Query().setFrom(new FromFolder(folder)));
            for (Iterator it = elements.iterator(); it.hasNext();)
            {
                Object element = it.next();
                if (element instanceof IConfigBean
                    && getRegistration(((IConfigBean)element).getConfigType().getName()) != null)
                {
                    result.add(createBeanObject((IConfigBean)element));
                }
            }
        }
        catch (MgmtException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to load the beans in " + folder, ex);
        }
        return result;
    }

    public void saveBean(IMgmtBeanBase bean) throws MgmtException
    {
        try
        {
            MgmtBeanBase.save((MgmtBeanBase)bean);
        }
        catch (MgmtException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to save " + bean.getConfigBeanName(), ex);
        }
    }

    public void deleteBean(IMgmtBeanBase bean) throws MgmtException
    {
        try
        {
            MgmtBeanBase.delete((MgmtBeanBase)bean);
        }
        catch (MgmtException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to delete " + bean.getConfigBeanName(), ex);
        }
    }

    public boolean pathExists(String path)
    {
        try
        {
            return getConfigServer().pathExists(path);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public void createFolder(String path) throws MgmtException
    {
        try
        {
            getConfigServer().createFolder(path);
        }
        catch (MgmtException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to create the folder " + path, ex);
        }
    }

    public void setFolderMetaAttributes(String folder, Map attributes) throws MgmtException
    {
        try
        {
            getConfigServer().setMetaAttributes(folder, attributes);
        }
        catch (MgmtException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to set the attributes of " + folder, ex);
        }
    }

    /** Makes the changes of a transacted config server permanent. */
    public void commit() throws MgmtException
    {
        try
        {
            IConfigServer server = getConfigServer();
            if (server.isTransacted())
            {
                server.commit();
            }
        }
        catch (MgmtException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to commit", ex);
        }
    }

    /** Writes out what has been committed so far; the factory stays usable. */
    public void flush() throws MgmtException
    {
        commit();
    }
}
