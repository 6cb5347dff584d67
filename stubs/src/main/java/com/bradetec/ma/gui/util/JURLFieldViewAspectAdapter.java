// Stand-in for the management console's JURLFieldViewAspectAdapter (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.Component;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Binds a URL field to a URL aspect.
 */
public class JURLFieldViewAspectAdapter extends ViewAspectAdapter implements DocumentListener
{
    private final JURLField m_field;

    public JURLFieldViewAspectAdapter(ModelAspectId id, JURLField field, EditRule editRule,
                                      ViewValueConverter converter, ModelEditMediator mediator)
    {
        this(id, field, editRule, converter, mediator, true);
    }

    /**
     * @param reportEdits whether each change of the field's text is reported to the mediator
     *        (else the value is only read when the views are applied)
     */
    public JURLFieldViewAspectAdapter(ModelAspectId id, JURLField field, EditRule editRule,
                                      ViewValueConverter converter, ModelEditMediator mediator, boolean reportEdits)
    {
        super(id, editRule, converter, mediator);
        m_field = field;
        if (reportEdits)
        {
            field.getTextField().getDocument().addDocumentListener(this);
        }
    }

    public Component getViewComponent()
    {
        return m_field;
    }

    public Object getViewAspectValue()
    {
        return m_field.getText();
    }

    protected void setViewAspectValue(Object newValue) throws IllegalArgumentException
    {
        m_field.setText(newValue == null ? null : newValue.toString());
    }

    public String getViewAspectStringValue()
    {
        return m_field.getText();
    }

    protected void setViewAspectStringValue(String newValue) throws IllegalArgumentException
    {
        m_field.setText(newValue);
    }

    public void setEditable(boolean editable)
    {
        m_field.setEditable(editable);
    }

    public boolean isEditable()
    {
        return m_field.isEditable();
    }

    public void insertUpdate(DocumentEvent e)
    {
        fireChangeEvent();
    }

    public void removeUpdate(DocumentEvent e)
    {
        fireChangeEvent();
    }

    public void changedUpdate(DocumentEvent e)
    {
        fireChangeEvent();
    }
}
