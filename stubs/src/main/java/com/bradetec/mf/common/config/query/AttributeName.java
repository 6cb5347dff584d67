// Stand-in for the management framework's query AttributeName (outside code we do not have).
package com.bradetec.mf.common.config.query;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A possibly nested attribute name: "A", then with setNextComponent("B") the attribute B of the
 * attribute set A.
 */
public class AttributeName implements Serializable
{
    private final ArrayList<String> m_components = new ArrayList<String>();

    public AttributeName(String name)
    {
        m_components.add(name);
    }

    public AttributeName setNextComponent(String name)
    {
        m_components.add(name);
        return this;
    }

    public int getComponentCount()
    {
        return m_components.size();
    }

    public String getComponent(int index)
    {
        return m_components.get(index);
    }

    public String toString()
    {
        return String.join(".", m_components);
    }
}
