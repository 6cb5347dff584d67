// Stand-in for the form framework's model descriptor (outside code we do not have).
package modelobjects.framework.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The set of aspect adapters that describe one kind of model object.
 */
public class ModelDescriptor
{
    private final List m_adapters = new ArrayList();

    public void addModelAspectAdapter(ModelAspectAdapter adapter)
    {
        m_adapters.add(adapter);
    }

    public ModelAspectAdapter[] getModelAspectAdapters()
    {
        return (ModelAspectAdapter[])m_adapters.toArray(new ModelAspectAdapter[m_adapters.size()]);
    }

    public ModelAspectAdapter getModelAspectAdapter(ModelAspectId id)
    {
        for (int i = 0; i < m_adapters.size(); i++)
        {
            ModelAspectAdapter adapter = (ModelAspectAdapter)m_adapters.get(i);
            if (adapter.getModelAspectId() == id)
            {
                return adapter;
            }
        }
        return null;
    }

    /**
     * Returns the adapter for the id, making one with createModelAspectAdapter when none is
     * registered yet.
     */
    public ModelAspectAdapter findOrCreateModelAspectAdapter(ModelAspectId id)
    {
        ModelAspectAdapter adapter = getModelAspectAdapter(id);
        if (adapter == null)
        {
            adapter = createModelAspectAdapter(id);
            if (adapter != null)
            {
                addModelAspectAdapter(adapter);
            }
        }
        return adapter;
    }

    protected ModelAspectAdapter createModelAspectAdapter(ModelAspectId id)
    {
        return null;
    }
}
