// Stand-in for the management console's JTableAttributeMapAspectAdapter (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.JRowTableAspectAdapter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeMap;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.model.ModelAspectId;

/**
 * Binds a row table to an attribute map aspect: one row (a ConfigBeanModel named by its key) per
 * entry that is itself a map; applying puts the rows back into a copy of the map.
 */
public class JTableAttributeMapAspectAdapter extends JRowTableAspectAdapter
{
    private IAttributeMap m_map;

    public JTableAttributeMapAspectAdapter(ModelAspectId id, JRowTable table, EditRule editRule, ModelEditMediator mediator)
    {
        super(id, table, null, editRule, mediator);
    }

    protected void setViewAspectValue(Object newValue) throws IllegalArgumentException
    {
        m_map = newValue instanceof IAttributeMap ? (IAttributeMap)((IAttributeMap)newValue).clone() : null;
        List rows = new ArrayList();
        if (m_map != null)
        {
            for (Iterator it = m_map.keySet().iterator(); it.hasNext();)
            {
                String key = (String)it.next();
                Object value = m_map.getAttribute(key);
                if (value instanceof IAttributeMap)
                {
                    rows.add(new ConfigBeanModel((IAttributeMap)value, ((IAttributeMap)value).getAttributeDescription(), key));
                }
            }
        }
        ((IModelTableModel)table.getModel()).setContents(rows);
    }

    public Object getViewAspectValue()
    {
        if (m_map == null)
        {
            return null;
        }
        try
        {
            List keys = new ArrayList(m_map.keySet());
            for (Iterator it = keys.iterator(); it.hasNext();)
            {
                m_map.removeAttribute((String)it.next());
            }
            List rows = ((IModelTableModel)table.getModel()).getContents();
            for (Iterator it = rows.iterator(); it.hasNext();)
            {
                ConfigBeanModel row = (ConfigBeanModel)it.next();
                m_map.setAttribute(row.getViewName(), row.getData());
            }
        }
        catch (ConfigServiceException ex)
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        return m_map;
    }
}
