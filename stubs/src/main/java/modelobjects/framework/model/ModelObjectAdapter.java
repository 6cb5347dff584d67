// Stand-in for the form framework's ModelObjectAdapter (outside code we do not have).
package modelobjects.framework.model;

/**
 * A model object together with the descriptor that reads and writes its aspects.
 */
public class ModelObjectAdapter
{
    private final Object m_modelObject;
    private final ModelDescriptor m_descriptor;

    public ModelObjectAdapter(Object modelObject, ModelDescriptor descriptor)
    {
        m_modelObject = modelObject;
        m_descriptor = descriptor;
    }

    public Object getModelObject()
    {
        return m_modelObject;
    }

    public ModelDescriptor getModelDescriptor()
    {
        return m_descriptor;
    }

    public Object getAspectValue(ModelAspectId id)
    {
        ModelAspectAdapter adapter = m_descriptor.findOrCreateModelAspectAdapter(id);
        if (adapter == null)
        {
            throw new IllegalArgumentException("unknown model aspect: " + id);
        }
        try
        {
            return adapter.getAspectValue(m_modelObject);
        }
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("cannot read model aspect " + id + ": " + ex.getMessage(), ex);
        }
    }

    public void setAspectValue(ModelAspectId id, Object value)
    {
        ModelAspectAdapter adapter = m_descriptor.findOrCreateModelAspectAdapter(id);
        if (adapter == null)
        {
            throw new IllegalArgumentException("unknown model aspect: " + id);
        }
        try
        {
            adapter.setAspectValue(m_modelObject, value);
        }
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("cannot set model aspect " + id + ": " + ex.getMessage(), ex);
        }
    }
}
