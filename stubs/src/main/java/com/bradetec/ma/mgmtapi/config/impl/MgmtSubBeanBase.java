// Stand-in for the management API's MgmtSubBeanBase (outside code we do not have).
package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;

/**
 * A group of attributes inside a bean: the nested attribute map stored under a name in its
 * parent. A group that a bean or group lacks is made and stored there at once (every group of
 * the type exists, as in a new element); an entry of a map is made only with createIfNeeded, and
 * then waits for the map's add().
 */
public class MgmtSubBeanBase extends MgmtAttributeAccess implements IMgmtSubBeanBase
{
    protected final IMgmtBase m_parent;
    private IAttributeMap m_map;

    public MgmtSubBeanBase(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException
    {
        m_parent = parent;
        IAttributeMap parentMap = parent.getAttributeMap();
        try
        {
            Object value = parent instanceof MgmtMapBase && createIfNeeded ? null : parentMap.getAttribute(name);
            if (value instanceof IAttributeMap)
            {
                m_map = (IAttributeMap)value;
            }
            else if (createIfNeeded || !(parent instanceof MgmtMapBase))
            {
                Object previous = parentMap.getAttribute(name);
                m_map = parentMap.createAttributeMap(name);
                if (!(parent instanceof MgmtMapBase))
                {
                    parentMap.setAttribute(name, m_map);
                }
                else if (previous == null)
                {
                    parentMap.removeAttribute(name);
                }
                else
                {
                    parentMap.setAttribute(name, previous);
                }
            }
            else
            {
                throw new MgmtException("No attribute group " + name);
            }
        }
        catch (MgmtException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new MgmtException("Failed to reach attribute group " + name, ex);
        }
    }

    public IMgmtBase getParent()
    {
        return m_parent;
    }

    public MgmtBeanFactory getMgmtBeanFactory()
    {
        return m_parent.getMgmtBeanFactory();
    }

    public IConfigBean getConfigBean()
    {
        return m_parent.getConfigBean();
    }

    public IAttributeMap getAttributeMap()
    {
        return m_map;
    }
}
