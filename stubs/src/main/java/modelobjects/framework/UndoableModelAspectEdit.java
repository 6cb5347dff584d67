// Stand-in for the form framework's UndoableModelAspectEdit (outside code we do not have).
package modelobjects.framework;

import javax.swing.undo.AbstractUndoableEdit;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;

/**
 * One change of one model aspect, which can be undone and redone on the model.
 */
public class UndoableModelAspectEdit extends AbstractUndoableEdit
{
    private final String m_presentationName;
    private final ModelObjectAdapter m_modelObjectAdapter;
    private final ModelAspectId m_modelAspectId;
    private final Object m_oldValue;
    private final Object m_newValue;

    public UndoableModelAspectEdit(String presentationName, ModelObjectAdapter modelObjectAdapter,
                                   ModelAspectId modelAspectId, Object oldValue, Object newValue)
    {
        m_presentationName = presentationName;
        m_modelObjectAdapter = modelObjectAdapter;
        m_modelAspectId = modelAspectId;
        m_oldValue = oldValue;
        m_newValue = newValue;
    }

    public ModelAspectId getModelAspectId()
    {
        return m_modelAspectId;
    }

    public Object getNewValue()
    {
        return m_newValue;
    }

    public Object getOldValue()
    {
        return m_oldValue;
    }

    public String getPresentationName()
    {
        return m_presentationName;
    }

    public void undo()
    {
        super.undo();
        m_modelObjectAdapter.setAspectValue(m_modelAspectId, m_oldValue);
    }

    public void redo()
    {
        super.redo();
        m_modelObjectAdapter.setAspectValue(m_modelAspectId, m_newValue);
    }
}
