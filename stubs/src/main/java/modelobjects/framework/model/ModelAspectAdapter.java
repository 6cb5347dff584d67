// Stand-in for the form framework's ModelAspectAdapter (outside code we do not have).
package modelobjects.framework.model;

/**
 * Reads and writes one aspect of a model object.
 */
public abstract class ModelAspectAdapter
{
    private final ModelAspectId m_modelAspectId;

    protected ModelAspectAdapter(ModelAspectId modelAspectId)
    {
        m_modelAspectId = modelAspectId;
    }

    public ModelAspectId getModelAspectId()
    {
        return m_modelAspectId;
    }

    public abstract Object getAspectValue(Object modelObject) throws Exception;

    public abstract void setAspectValue(Object modelObject, Object value) throws Exception;
}
