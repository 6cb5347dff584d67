// Stand-in for the management console's JRowTableAspectAdapter (outside code we do not have).
package com.bradetec.ma.gui.table;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import com.bradetec.ma.gui.util.JRowTable;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.util.ObjectCopier;

/**
 * Binds a row table to a model aspect whose value is the list of rows; rows shown are copies
 * (through the copier, when there is one), so the model changes only when applied.
 */
public class JRowTableAspectAdapter extends ViewAspectAdapter implements TableModelListener
{
    protected JRowTable table;
    protected ObjectCopier rowModelCopier;

    public JRowTableAspectAdapter(ModelAspectId modelAspectId, JRowTable table, ObjectCopier rowModelCopier,
                                  EditRule editRule, ModelEditMediator mediator)
    {
        super(modelAspectId, editRule, null, mediator);
        this.table = table;
        this.rowModelCopier = rowModelCopier;
        table.getModel().addTableModelListener(this);
    }

    public Component getViewComponent()
    {
        return table;
    }

    public Object getViewAspectValue()
    {
        return ((IModelTableModel)table.getModel()).getContents();
    }

    protected void setViewAspectValue(Object newValue) throws IllegalArgumentException
    {
        List rows = new ArrayList();
        if (newValue instanceof List)
        {
            List given = (List)newValue;
            for (int i = 0; i < given.size(); i++)
            {
                rows.add(rowModelCopier == null ? given.get(i) : rowModelCopier.copyObject(given.get(i)));
            }
        }
        ((IModelTableModel)table.getModel()).setContents(rows);
    }

    public String getViewAspectStringValue()
    {
        return String.valueOf(getViewAspectValue());
    }

    protected void setViewAspectStringValue(String newValue) throws IllegalArgumentException
    {
        throw new IllegalArgumentException("a table has no string value");
    }

    public void setEditable(boolean editable)
    {
        table.setEnabled(editable);
    }

    public boolean isEditable()
    {
        return table.isEnabled();
    }

    public void tableChanged(TableModelEvent e)
    {
        fireChangeEvent();
    }
}
