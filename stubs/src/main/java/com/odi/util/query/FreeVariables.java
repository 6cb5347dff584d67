// Stand-in for the object-store engine's query FreeVariables (outside code we do not have).
package com.odi.util.query;

import java.util.LinkedHashMap;

/**
 * The free variables a query string may use, each with its type. Values are given at run time
 * in a FreeVariableBindings.
 */
public class FreeVariables
{
    final LinkedHashMap m_types = new LinkedHashMap(); // String -> Class

    public FreeVariables()
    {
    }

    public void put(String name, Class type)
    {
        m_types.put(name, type);
    }
}
