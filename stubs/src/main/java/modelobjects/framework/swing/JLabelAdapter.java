// Stand-in for the form framework's JLabelAdapter (outside code we do not have).
package modelobjects.framework.swing;

import java.awt.Component;

import javax.swing.JLabel;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Shows a model aspect in a label; a label is never edited.
 */
public class JLabelAdapter extends ViewAspectAdapter
{
    private final JLabel m_label;

    public JLabelAdapter(ModelAspectId modelAspectId, JLabel label, ViewValueConverter viewValueConverter,
                         ModelEditMediator editMediator)
    {
        super(modelAspectId, EditRule.NEVER, viewValueConverter, editMediator);
        m_label = label;
    }

    public Component getViewComponent()
    {
        return m_label;
    }

    public Object getViewAspectValue()
    {
        return m_label.getText();
    }

    protected void setViewAspectValue(Object newValue) throws IllegalArgumentException
    {
        m_label.setText(newValue == null ? "" : newValue.toString());
    }

    public String getViewAspectStringValue()
    {
        return m_label.getText();
    }

    protected void setViewAspectStringValue(String newValue) throws IllegalArgumentException
    {
        m_label.setText(newValue == null ? "" : newValue);
    }

    public void setEditable(boolean editable)
    {
    }

    public boolean isEditable()
    {
        return false;
    }
}
