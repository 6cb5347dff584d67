// Stand-in for the management framework's InfoFactory (outside code we do not have).
package com.bradetec.mf.common.info;

import java.lang.reflect.Method;

/**
 * Makes management info objects.
 */
public final class InfoFactory
{
    private InfoFactory()
    {
    }

    public static IOperationInfo createOperationInfo(final String description, final Method method)
    {
        return new IOperationInfo()
        {
            public String getDescription()
            {
                return description;
            }

            public Method getMethod()
            {
                return method;
            }

            public String toString()
            {
                return description + (method == null ? "" : " (" + method.getName() + ")");
            }
        };
    }
}
