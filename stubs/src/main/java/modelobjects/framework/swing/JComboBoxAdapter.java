// Stand-in for the form framework's JComboBoxAdapter (outside code we do not have).
package modelobjects.framework.swing;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Binds a combo box to a model aspect; the view value is the selected item. When the converter
 * offers fixed view values, the combo box is filled with them.
 */
public class JComboBoxAdapter extends ViewAspectAdapter implements ItemListener
{
    private final JComboBox m_comboBox;

    public JComboBoxAdapter(ModelAspectId modelAspectId, JComboBox comboBox, EditRule editRule,
                            ViewValueConverter viewValueConverter, ModelEditMediator editMediator)
    {
        super(modelAspectId, editRule, viewValueConverter, editMediator);
        m_comboBox = comboBox;
        if (viewValueConverter != null && viewValueConverter.getViewStringValues() != null)
        {
            String[] values = viewValueConverter.getViewStringValues();
            m_comboBox.removeAllItems();
            for (int i = 0; i < values.length; i++)
            {
                m_comboBox.addItem(values[i]);
            }
        }
        comboBox.addItemListener(this);
    }

    public Component getViewComponent()
    {
        return m_comboBox;
    }

    public Object getViewAspectValue()
    {
        return m_comboBox.getSelectedItem();
    }

    protected void setViewAspectValue(Object newValue) throws IllegalArgumentException
    {
        m_comboBox.setSelectedItem(newValue);
    }

    public String getViewAspectStringValue()
    {
        Object item = m_comboBox.getSelectedItem();
        return item == null ? null : item.toString();
    }

    protected void setViewAspectStringValue(String newValue) throws IllegalArgumentException
    {
        m_comboBox.setSelectedItem(newValue);
    }

    public void setEditable(boolean editable)
    {
        m_comboBox.setEnabled(editable);
    }

    public boolean isEditable()
    {
        return m_comboBox.isEnabled();
    }

    public void itemStateChanged(ItemEvent e)
    {
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            fireChangeEvent();
        }
    }
}
