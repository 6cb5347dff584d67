// Stand-in for the management framework's query Where clause (outside code we do not have).
package com.bradetec.mf.common.config.query;

import java.io.Serializable;

import com.bradetec.mf.common.config.IElement;

/**
 * A list of expressions that must all hold.
 */
public class Where implements Serializable
{
    private final BooleanExpression[] m_expressions;

    public Where(BooleanExpression[] expressions)
    {
        m_expressions = expressions == null ? new BooleanExpression[0] : expressions.clone();
    }

    public boolean matches(IElement element)
    {
        for (BooleanExpression e : m_expressions)
        {
            if (!e.matches(element))
            {
                return false;
            }
        }
        return true;
    }
}
