// Stand-in for the object-store engine's query FreeVariableBindings (outside code we do not have).
package com.odi.util.query;

import java.util.HashMap;

/**
 * Values for a query's free variables, by name.
 */
public class FreeVariableBindings
{
    final HashMap m_values = new HashMap(); // String -> Object

    public FreeVariableBindings()
    {
    }

    public void put(String name, Object value)
    {
        m_values.put(name, value);
    }
}
