// Stand-in for the form framework's DependentFieldEditRule (outside code we do not have).
package modelobjects.framework;

import modelobjects.framework.model.ModelAspectId;

/**
 * Editable while another aspect of the same form has a given value (or, when an array is given,
 * any one of its values).
 */
public class DependentFieldEditRule extends EditRule
{
    private final ModelEditMediator m_editMediator;
    private final ModelAspectId m_dependsOn;
    private final Object m_value;

    public DependentFieldEditRule(ModelEditMediator editMediator, ModelAspectId dependsOn, Object value)
    {
        m_editMediator = editMediator;
        m_dependsOn = dependsOn;
        m_value = value;
    }

    public boolean isEditableInEditor(ViewAspectAdapter viewAspectAdapter, ModelEditMediator modelEditMediator)
    {
        Object current = m_editMediator.getCurrentAspectValue(m_dependsOn);
        if (m_value instanceof Object[])
        {
            Object[] values = (Object[])m_value;
            for (int i = 0; i < values.length; i++)
            {
                if (values[i] != null && valueMatches(current, values[i]))
                {
                    return true;
                }
            }
            return false;
        }
        return valueMatches(current, m_value);
    }
}
