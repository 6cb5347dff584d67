package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import java.util.Properties;

import progress.message.broker.Config;
import progress.message.broker.ProvisionMonitor;

/**
 * Follows live changes to the provisioning settings in the broker's PRODUCT_INFORMATION: a new
 * or changed PROVISION_SPI_CLASSNAME starts the provision check of the broker's ProvisionMonitor
 * (kept in the broker properties), a deleted one stops it; PROVISION_SPI_INTERVAL changes the
 * check interval used from then on. The control number is not changed live.
 */
public class ProductInfoChangeHandler implements IAttributeChangeHandler
{
    /**
     * These are the broker's properties. The monitor is looked up in them on every change, so a
     * monitor stored after construction is still found.
     */
    private final Properties m_props;

    public ProductInfoChangeHandler(Properties props)
    {
        m_props = props;
    }

    /**
     * Removing the whole element changes nothing live.
     */
    public void itemDeleted()
    {
    }

    public void itemModified(Object newValue)
    {
        // The value must be a delta set; a null value would throw here.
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
            catch (NotModifiedAttException nma)
            {}
        }
        for (int i = 0; i < modifiedAttributes.length; i++)
        {
            try
            {
                attributeModified(modifiedAttributes[i], delta.getNewValue(modifiedAttributes[i]));
            }
            catch (NotModifiedAttException nma)
            {}
        }
        for (int i = 0; i < deletedAttributes.length; i++)
        {
            attributeDeleted(deletedAttributes[i]);
        }
    }

    private ProvisionMonitor getMonitor()
    {
        // This is null when no monitor is stored; then only Config and the properties change.
        return (ProvisionMonitor) m_props.get(ProvisionMonitor.PROVISION_MONITOR_KEY);
    }

    private void attributeModified(String attribute, Object value)
    {
        if (attribute.equals("PROVISION_SPI_CLASSNAME"))
        {
            Config.PROVISION_SPI_CLASSNAME = (String) value;
            // Properties rejects a null value, so the class name must be present here.
            m_props.put("PROVISION_SPI_CLASSNAME", value);
            ProvisionMonitor monitor = getMonitor();
            if (monitor != null)
            {
                // a running check is stopped first, so a changed class name takes effect
                monitor.classNameAttributeDeleted();
                monitor.classNameAttributeCreated();
            }
        }
        else if (attribute.equals("PROVISION_SPI_INTERVAL"))
        {
            // The interval must be an Integer; another type throws ClassCastException.
            Config.PROVISION_SPI_INTERVAL = ((Integer) value).intValue();
            m_props.put("PROVISION_SPI_INTERVAL", value);
        }
    }

    private void attributeDeleted(String attribute)
    {
        if (attribute.equals("PROVISION_SPI_CLASSNAME"))
        {
            ProvisionMonitor monitor = getMonitor();
            if (monitor != null)
                monitor.classNameAttributeDeleted();
            Config.PROVISION_SPI_CLASSNAME = Config.PROVISION_SPI_CLASSNAME_DEFAULT;
            // The class name is removed from the properties, while a deleted interval stays in
            // them with its default value.
            m_props.remove("PROVISION_SPI_CLASSNAME");
        }
        else if (attribute.equals("PROVISION_SPI_INTERVAL"))
        {
            Config.PROVISION_SPI_INTERVAL = Config.PROVISION_SPI_INTERVAL_DEFAULT;
            m_props.put("PROVISION_SPI_INTERVAL", new Integer(Config.PROVISION_SPI_INTERVAL_DEFAULT));
        }
    }
}
