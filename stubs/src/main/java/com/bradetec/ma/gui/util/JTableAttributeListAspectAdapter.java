// Stand-in for the management console's JTableAttributeListAspectAdapter (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.JRowTableAspectAdapter;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeList;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.model.ModelAspectId;

/**
 * Binds a row table to an attribute list aspect: one row per item; applying puts the rows back
 * into a copy of the list.
 */
public class JTableAttributeListAspectAdapter extends JRowTableAspectAdapter
{
    private IAttributeList m_list;

    public JTableAttributeListAspectAdapter(ModelAspectId id, JRowTable table, EditRule editRule, ModelEditMediator mediator)
    {
        super(id, table, null, editRule, mediator);
    }

    protected void setViewAspectValue(Object newValue) throws IllegalArgumentException
    {
        m_list = newValue instanceof IAttributeList ? (IAttributeList)((IAttributeList)newValue).clone() : null;
        List rows = new ArrayList();
        if (m_list != null)
        {
            for (Iterator it = m_list.listIterator(); it.hasNext();)
            {
                rows.add(it.next());
            }
        }
        ((IModelTableModel)table.getModel()).setContents(rows);
    }

    public Object getViewAspectValue()
    {
        if (m_list == null)
        {
            return null;
        }
        m_list.clear();
        try
        {
            for (Iterator it = ((IModelTableModel)table.getModel()).getContents().iterator(); it.hasNext();)
            {
                m_list.addAttribute(it.next());
            }
        }
        catch (ConfigServiceException ex)
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        return m_list;
    }
}
