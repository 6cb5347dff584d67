// Stand-in for the form framework's ModelAspectId (outside code we do not have).
package modelobjects.framework.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Names one aspect (property) of a model object. Ids are interned, so two ids with the same name
 * are the same object.
 */
public final class ModelAspectId
{
    private static final Map s_ids = new HashMap();

    private final String m_name;

    private ModelAspectId(String name)
    {
        m_name = name;
    }

    public static ModelAspectId forName(String name)
    {
        synchronized (s_ids)
        {
            ModelAspectId id = (ModelAspectId)s_ids.get(name);
            if (id == null)
            {
                id = new ModelAspectId(name);
                s_ids.put(name, id);
            }
            return id;
        }
    }

    public String getName()
    {
        return m_name;
    }

    public String toString()
    {
        return m_name;
    }
}
