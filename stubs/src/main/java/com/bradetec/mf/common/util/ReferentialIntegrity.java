// Stand-in for the management framework's ReferentialIntegrity (outside code we do not have).
package com.bradetec.mf.common.util;

import java.util.HashMap;
import java.util.Map;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * Keeps the containers whole when a component's configuration goes away.
 */
public final class ReferentialIntegrity
{
    private ReferentialIntegrity()
    {
    }

    /**
     * Removes a deleted component from the containers that host it: every set entry (such as a
     * container's COMPONENTS entry) whose CONFIG_REF refers to it goes. Other references to it,
     * such as a cluster's members, are left to the triggers of the product that keeps them.
     */
    public static void removeComponent(ITriggerDSContext dsContext, String componentName)
        throws DirectoryServiceException, ReadOnlyException, ConfigException
    {
        Reference ref = new Reference(componentName);
        IDirElement[] elements = dsContext.getElements(new Query(), true);
        for (IDirElement e : elements)
        {
            if (e.getIdentity().getName().equals(componentName))
            {
                continue;
            }
            if (clean(e.getAttributes(), ref))
            {
                dsContext.setElement((IDeltaElement)e.doneUpdate(), false);
            }
        }
    }

    private static boolean clean(IAttributeSet set, Reference ref) throws ReadOnlyException
    {
        boolean changed = false;
        HashMap map = set.getAttributes();
        for (Object o : map.entrySet())
        {
            Map.Entry en = (Map.Entry)o;
            String name = (String)en.getKey();
            Object v = en.getValue();
            if (v instanceof IAttributeSet && ref.equals(((IAttributeSet)v).getAttribute("CONFIG_REF")))
            {
                set.deleteAttribute(name);
                changed = true;
            }
            else if (v instanceof IAttributeSet)
            {
                changed |= clean((IAttributeSet)v, ref);
            }
        }
        return changed;
    }
}
