// Stand-in for the form framework's JCheckBoxAdapter (outside code we do not have).
package modelobjects.framework.swing;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Binds a check box to a Boolean model aspect. With "fire action" on, a model value that differs
 * from the box is shown by clicking the box, so its action listeners run.
 */
public class JCheckBoxAdapter extends ViewAspectAdapter implements ItemListener
{
    private final JCheckBox m_checkBox;
    private final boolean m_fireAction;

    public JCheckBoxAdapter(ModelAspectId modelAspectId, JCheckBox checkBox)
    {
        this(modelAspectId, checkBox, EditRule.ALWAYS, null, null);
    }

    public JCheckBoxAdapter(ModelAspectId modelAspectId, JCheckBox checkBox, EditRule editRule,
                            ViewValueConverter viewValueConverter, ModelEditMediator editMediator)
    {
        this(modelAspectId, checkBox, editRule, viewValueConverter, editMediator, true);
    }

    public JCheckBoxAdapter(ModelAspectId modelAspectId, JCheckBox checkBox, EditRule editRule,
                            ViewValueConverter viewValueConverter, ModelEditMediator editMediator, boolean fireAction)
    {
        super(modelAspectId, editRule, viewValueConverter, editMediator);
        m_checkBox = checkBox;
        m_fireAction = fireAction;
        checkBox.addItemListener(this);
    }

    public boolean getFireAction()
    {
        return m_fireAction;
    }

    public Component getViewComponent()
    {
        return m_checkBox;
    }

    public Object getViewAspectValue()
    {
        return Boolean.valueOf(m_checkBox.isSelected());
    }

    protected void setViewAspectValue(Object newValue) throws IllegalArgumentException
    {
        boolean selected;
        if (newValue == null)
        {
            selected = false;
        }
        else if (newValue instanceof Boolean)
        {
            selected = ((Boolean)newValue).booleanValue();
        }
        else
        {
            selected = Boolean.valueOf(newValue.toString()).booleanValue();
        }
        if (m_checkBox.isSelected() != selected)
        {
            if (m_fireAction && m_checkBox.isEnabled())
            {
                m_checkBox.doClick();
            }
            else
            {
                m_checkBox.setSelected(selected);
            }
        }
    }

    public String getViewAspectStringValue()
    {
        return String.valueOf(m_checkBox.isSelected());
    }

    protected void setViewAspectStringValue(String newValue) throws IllegalArgumentException
    {
        setViewAspectValue(Boolean.valueOf(newValue));
    }

    public void setEditable(boolean editable)
    {
        m_checkBox.setEnabled(editable);
    }

    public boolean isEditable()
    {
        return m_checkBox.isEnabled();
    }

    public void itemStateChanged(ItemEvent e)
    {
        fireChangeEvent();
    }
}
