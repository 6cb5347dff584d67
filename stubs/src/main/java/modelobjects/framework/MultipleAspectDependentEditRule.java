// Stand-in for the form framework's MultipleAspectDependentEditRule (outside code we do not have).
package modelobjects.framework;

import modelobjects.framework.model.ModelAspectId;

/**
 * Editable while each of several aspects has its given value (the i-th value for the i-th
 * aspect; values beyond the aspects are not used).
 */
public class MultipleAspectDependentEditRule extends EditRule
{
    private final ModelEditMediator m_editMediator;
    private final ModelAspectId[] m_dependsOn;
    private final Object[] m_values;

    public MultipleAspectDependentEditRule(ModelEditMediator editMediator, ModelAspectId[] dependsOn, Object[] values)
    {
        m_editMediator = editMediator;
        m_dependsOn = dependsOn;
        m_values = values;
    }

    public boolean isEditableInEditor(ViewAspectAdapter viewAspectAdapter, ModelEditMediator modelEditMediator)
    {
        for (int i = 0; i < m_dependsOn.length; i++)
        {
            Object wanted = i < m_values.length ? m_values[i] : null;
            if (!valueMatches(m_editMediator.getCurrentAspectValue(m_dependsOn[i]), wanted))
            {
                return false;
            }
        }
        return true;
    }
}
