package com.bradetec.mq.components;

import java.util.Iterator;
import java.util.Map;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.Config;
import progress.message.broker.interceptor.InterceptorManager;

/**
 * Applies changes of the broker's interceptor logging parameters (ACTIONAL_PARAMETERS) while the
 * broker runs: turning the interceptor on or off, its debug flag, its events log file and the
 * payload capture. One handler serves every binding.
 */
public class LGConfigChangeHandler implements IAttributeChangeHandler
{
    /**
     * One instance serves every binding and the static path, so its synchronized methods serialize
     * changes from both routes.
     */
    private static final LGConfigChangeHandler s_instance = new LGConfigChangeHandler();

    private LGConfigChangeHandler()
    {
    }

    public static LGConfigChangeHandler getInstance()
    {
        return s_instance;
    }

    /**
     * Called for every change of the broker's own configuration element, in any component state.
     * While the broker is online the bound handler gets the change through the container; in any
     * other state a change of the logging parameters is applied here, so the settings are in
     * place when the broker starts.
     */
    public static void handleLGConfigurationChange(IComponentContext context, IElementChange elementChange)
    {
        // Only an update of the existing element is looked at; other change types are left to
        // other handlers.
        if (elementChange.getChangeType() != IElementChange.ELEMENT_UPDATED)
            return;

        // While online the bound handler gets the same change, so applying it here as well would
        // apply it twice.
        if (isOnline())
            return;

        IBasicElement element = elementChange.getElement();
        // Only a delta element lists which attributes were added, deleted or modified.
        if (!(element instanceof IDeltaElement))
            return;
        IDeltaAttributeSet attrs = ((IDeltaElement)element).getDeltaAttributes();
        if (attrs == null)
            return;

        Object lgas = null;
        boolean lgasDeleted = false;
        try
        {
            String[] added = attrs.getNewAttributesNames();
            for (int i = 0; i < added.length; i++)
            {
                if (added[i].equals("ACTIONAL_PARAMETERS"))
                    lgas = attrs.getNewValue(added[i]);
            }
            String[] deleted = attrs.getDeletedAttributesNames();
            for (int i = 0; i < deleted.length; i++)
            {
                if (deleted[i].equals("ACTIONAL_PARAMETERS"))
                    lgasDeleted = true;
            }
            // A modified value read here replaces one found among the added names.
            String[] modified = attrs.getModifiedAttributesNames();
            for (int i = 0; i < modified.length; i++)
            {
                if (modified[i].equals("ACTIONAL_PARAMETERS"))
                    lgas = attrs.getNewValue(modified[i]);
            }
        }
        catch (NotModifiedAttException e)
        {
            // The parameters were not touched by this change, so nothing is applied.
            return;
        }

        // A deletion wins over any value found. A delta value means an existing parameter set
        // changed. A whole attribute set is new, and each of its attributes is applied as a new
        // value.
        if (lgasDeleted)
            s_instance.itemDeleted();
        else if (lgas instanceof IDeltaAttributeSet)
            s_instance.itemModified(lgas);
        else if (lgas instanceof IAttributeSet)
            s_instance.attributeSetAdded((IAttributeSet)lgas);
    }

    private synchronized void attributeSetAdded(IAttributeSet set)
    {
        Map attributes = set.getAttributes();
        // A set without an attribute map leaves every setting as it is.
        if (attributes == null)
            return;
        Iterator it = attributes.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            attributeModified((String)entry.getKey(), entry.getValue());
        }
    }

    public void itemDeleted()
    {
        // the logging parameters are gone: the interceptor is off with its defaults
        attributeDeleted("ACTIONAL_INTERCEPTOR");
        attributeDeleted("INTERCEPTOR_DEBUG");
        attributeDeleted("PAYLOAD_CAPTURE");
        attributeDeleted("EVENTS_LOG_FILE");
    }

    /**
     * New values are applied first, then modified ones, then deletions, which return each named
     * setting to its default.
     */
    public synchronized void itemModified(Object newValue)
    {
        if (newValue == null)
            return;
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;

        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();

        for (int i = 0; i < newAttributes.length; i++)
        {
            try
            {
                attributeModified(newAttributes[i], delta.getNewValue(newAttributes[i]));
            }
            catch (NotModifiedAttException e)
            {
                // ignored
            }
        }

        for (int i = 0; i < modifiedAttributes.length; i++)
        {
            try
            {
                attributeModified(modifiedAttributes[i], delta.getNewValue(modifiedAttributes[i]));
            }
            catch (NotModifiedAttException e)
            {
                // ignored
            }
        }

        for (int i = 0; i < deletedAttributes.length; i++)
        {
            attributeDeleted(deletedAttributes[i]);
        }
    }

    private void attributeModified(String attribute, Object value)
    {
        if (attribute.equals("ACTIONAL_INTERCEPTOR"))
        {
            // A null value turns the interceptor off. Any non-null value must be a Boolean, or the
            // cast throws.
            boolean enable = value != null && ((Boolean)value).booleanValue();
            // The advisors of a running broker are loaded the first time the interceptor is
            // turned on; a broker that is not running loads them when it starts.
            if (enable && !Config.LG_ENABLE && isOnline())
                InterceptorManager.initAgentAdvisors();
            // This is set only after the check above, which reads the old value to detect the
            // switch from off to on.
            Config.LG_ENABLE = enable;
            InterceptorManager.updateLGDynamicProperty(attribute, Boolean.valueOf(enable));
            putProperty(attribute, Boolean.valueOf(enable));
        }
        else if (attribute.equals("INTERCEPTOR_DEBUG")
                 || attribute.equals("EVENTS_LOG_FILE")
                 || attribute.equals("PAYLOAD_CAPTURE"))
        {
            InterceptorManager.updateLGDynamicProperty(attribute, value);
            putProperty(attribute, value);
        }
    }

    /**
     * The broker's properties keep the logging parameters too: the broker reads its
     * configuration from them when it starts.
     */
    private static void putProperty(String attribute, Object value)
    {
        BrokerComponent component = BrokerComponent.getBrokerComponent();
        // With no broker component or no properties yet, the value is not kept for the next start.
        if (component == null || component.getProperties() == null)
            return;
        // A null value removes the key, because Properties, being a Hashtable, rejects null
        // values.
        if (value == null)
            component.getProperties().remove(attribute);
        else
            component.getProperties().put(attribute, value);
    }

    private static boolean isOnline()
    {
        BrokerComponent component = BrokerComponent.getBrokerComponent();
        return component != null && component.getState().shortValue() == 3;
    }

    /**
     * A deleted attribute returns to its default: interceptor off, no debug, no payload capture,
     * no events log file.
     */
    private void attributeDeleted(String attribute)
    {
        if (attribute.equals("ACTIONAL_INTERCEPTOR"))
        {
            Config.LG_ENABLE = false;
            InterceptorManager.updateLGDynamicProperty(attribute, Boolean.FALSE);
            putProperty(attribute, Boolean.FALSE);
        }
        else if (attribute.equals("INTERCEPTOR_DEBUG"))
        {
            InterceptorManager.updateLGDynamicProperty(attribute, Boolean.FALSE);
            putProperty(attribute, Boolean.FALSE);
        }
        else if (attribute.equals("EVENTS_LOG_FILE") || attribute.equals("PAYLOAD_CAPTURE"))
        {
            // Null clears the setting and removes it from the broker properties.
            InterceptorManager.updateLGDynamicProperty(attribute, null);
            putProperty(attribute, null);
        }
    }
}
