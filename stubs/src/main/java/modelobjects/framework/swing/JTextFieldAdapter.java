// Stand-in for the form framework's JTextFieldAdapter (outside code we do not have).
package modelobjects.framework.swing;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Binds a text field to a model aspect; the view value is the field's text.
 */
public class JTextFieldAdapter extends ViewAspectAdapter implements DocumentListener
{
    private final JTextComponent m_textField;

    public JTextFieldAdapter(ModelAspectId modelAspectId, JTextField textField)
    {
        this(modelAspectId, textField, EditRule.ALWAYS, null, null);
    }

    public JTextFieldAdapter(ModelAspectId modelAspectId, JTextComponent textField, EditRule editRule,
                             ViewValueConverter viewValueConverter, ModelEditMediator modelEditMediator)
    {
        this(modelAspectId, textField, editRule, viewValueConverter, modelEditMediator, true);
    }

    /**
     * @param reportEdits whether each change of the field's text is reported to the mediator
     *        (else the value is only read when the views are applied)
     */
    public JTextFieldAdapter(ModelAspectId modelAspectId, JTextComponent textField, EditRule editRule,
                             ViewValueConverter viewValueConverter, ModelEditMediator modelEditMediator, boolean reportEdits)
    {
        super(modelAspectId, editRule, viewValueConverter, modelEditMediator);
        m_textField = textField;
        if (reportEdits)
        {
            textField.getDocument().addDocumentListener(this);
        }
    }

    public Component getViewComponent()
    {
        return m_textField;
    }

    public Object getViewAspectValue()
    {
        return m_textField.getText();
    }

    protected void setViewAspectValue(Object newValue) throws IllegalArgumentException
    {
        m_textField.setText(newValue == null ? "" : newValue.toString());
    }

    public String getViewAspectStringValue()
    {
        return m_textField.getText();
    }

    protected void setViewAspectStringValue(String newValue) throws IllegalArgumentException
    {
        m_textField.setText(newValue == null ? "" : newValue);
    }

    public void setEditable(boolean editable)
    {
        m_textField.setEditable(editable);
    }

    public boolean isEditable()
    {
        return m_textField.isEditable();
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
