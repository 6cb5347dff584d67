// Stand-in for the management framework's ReferentialIntegrity (outside code we do not have).
package com.bradetec.mf.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * Keeps references between configuration elements whole when an element goes away.
 */
public final class ReferentialIntegrity
{
    private ReferentialIntegrity()
    {
    }

    /**
     * Removes a deleted component from every element that refers to it: an attribute or list item
     * that is a Reference to it goes, and so does a set entry (such as a container's deployment
     * entry) whose own attributes refer to it.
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
            if (ref.equals(v) || (v instanceof IAttributeSet && refersDirectly((IAttributeSet)v, ref)))
            {
                set.deleteAttribute(name);
                changed = true;
            }
            else if (v instanceof IAttributeSet)
            {
                changed |= clean((IAttributeSet)v, ref);
            }
            else if (v instanceof IAttributeList)
            {
                changed |= clean((IAttributeList)v, ref);
            }
        }
        return changed;
    }

    private static boolean clean(IAttributeList list, Reference ref) throws ReadOnlyException
    {
        boolean changed = false;
        ArrayList items = list.getItems();
        for (int i = items.size() - 1; i >= 0; i--)
        {
            Object v = items.get(i);
            if (ref.equals(v))
            {
                list.deleteAttributeItem(i);
                changed = true;
            }
            else if (v instanceof IAttributeSet)
            {
                changed |= clean((IAttributeSet)v, ref);
            }
            else if (v instanceof IAttributeList)
            {
                changed |= clean((IAttributeList)v, ref);
            }
        }
        return changed;
    }

    private static boolean refersDirectly(IAttributeSet set, Reference ref)
    {
        return set.getAttributes().containsValue(ref);
    }
}
