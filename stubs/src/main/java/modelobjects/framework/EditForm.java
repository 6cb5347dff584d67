// Stand-in for the form framework's EditForm (outside code we do not have).
package modelobjects.framework;

import modelobjects.framework.model.ModelDescriptor;

/**
 * A form: the descriptor of the model it edits and the mediator between model and views.
 */
public class EditForm
{
    private final ModelDescriptor m_modelDescriptor;
    private final ModelEditMediator m_modelEditMediator;

    public EditForm(ModelDescriptor modelDescriptor)
    {
        m_modelDescriptor = modelDescriptor;
        m_modelEditMediator = new ModelEditMediator();
    }

    public ModelDescriptor getModelDescriptor()
    {
        return m_modelDescriptor;
    }

    public ModelEditMediator getModelEditMediator()
    {
        return m_modelEditMediator;
    }
}
