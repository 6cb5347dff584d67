// Stand-in for the management console's JConfigDialog (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

import modelobjects.framework.EditRule;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.swing.JComboBoxAdapter;

/**
 * A property sheet over a configuration model (a ConfigBeanModel); the meta data is the config
 * type or attribute description of what it edits. The values offered for an attribute are its
 * description's "mx.config.enumeration" property; an attribute whose description has
 * "mx.config.editOnInit" true is edited only when the model is created.
 */
public class JConfigDialog extends JPropSheetDialog
{
    public static final String ENUMERATION_PROPERTY = "mx.config.enumeration";
    public static final String EDIT_ON_INIT_PROPERTY = "mx.config.editOnInit";

    public JConfigDialog(Window owner, String resourceKey, Object modelMetaData)
    {
        super(owner, resourceKey, modelMetaData);
    }

    public JConfigDialog(Window owner, String resourceKey)
    {
        super(owner, resourceKey, (Object)null);
    }

    /** The description of the attributes the sheet edits. */
    public IAttributeDescription getModelMetaData()
    {
        Object metaData = super.getModelMetaData();
        if (metaData instanceof IAttributeDescription)
        {
            return (IAttributeDescription)metaData;
        }
        Object model = getModel();
        return model instanceof ConfigBeanModel ? ((ConfigBeanModel)model).getType() : null;
    }

    /** The context of the plugin whose model is edited (the console's when there is none yet). */
    public IPluginContext getPluginContext()
    {
        return getPlugin() != null ? getPlugin().getPluginContext() : MgmtConsole.getMgmtConsole().getPluginContext();
    }

    private IAttributeDescription describe(IConfigPath path)
    {
        IAttributeDescription metaData = getModelMetaData();
        return metaData == null ? null : metaData.getAttributeDescription(path);
    }

    /** The values the attribute may take. */
    public String[] getStringEnumeration(IConfigPath path)
    {
        IAttributeDescription description = describe(path);
        Object values = description == null ? null : description.getProperty(ENUMERATION_PROPERTY);
        if (values instanceof String[])
        {
            return ((String[])values).clone();
        }
        if (values instanceof String)
        {
            return ((String)values).split(",");
        }
        return new String[0];
    }

    /** The values the attribute may take, less the ones filtered out (filter may be null). */
    public String[] getStringEnumeration(IConfigPath path, String[] filter)
    {
        String[] values = getStringEnumeration(path);
        if (filter == null || filter.length == 0)
        {
            return values;
        }
        List excluded = Arrays.asList(filter);
        List result = new ArrayList();
        for (int i = 0; i < values.length; i++)
        {
            if (!excluded.contains(values[i]))
            {
                result.add(values[i]);
            }
        }
        return (String[])result.toArray(new String[result.size()]);
    }

    /** Whether the attribute may be set only when the model is created. */
    public boolean isFieldEditOnInit(IConfigPath path)
    {
        IAttributeDescription description = describe(path);
        Object value = description == null ? null : description.getProperty(EDIT_ON_INIT_PROPERTY);
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    /** Value source: the value is set in this configuration, over its template's. */
    public static final int SOURCE_OVERRIDDEN = 0;
    /** Value source: the value is the template's. */
    public static final int SOURCE_TEMPLATE = 1;
    /** Value source: the configuration is not made from a template. */
    public static final int SOURCE_OWN = 2;

    /**
     * Where the value of the attribute comes from, for a configuration made from a template
     * (an instance): SOURCE_OVERRIDDEN when it differs from the template's, SOURCE_TEMPLATE when
     * it is the template's; SOURCE_OWN for any other configuration.
     */
    public int getAttributeValueSource(IConfigPath path)
    {
        IConfigBean prototype = getPrototype();
        if (prototype == null)
        {
            return SOURCE_OWN;
        }
        Object own = ((ConfigBeanModel)getModel()).getData().getAttribute(path);
        Object inherited = prototype.getAttribute(path);
        return own == null ? (inherited == null ? SOURCE_TEMPLATE : SOURCE_OVERRIDDEN)
            : own.equals(inherited) || (own instanceof IConfigBean && inherited instanceof IConfigBean
                                        && ((IConfigBean)own).getName().equals(((IConfigBean)inherited).getName()))
            ? SOURCE_TEMPLATE : SOURCE_OVERRIDDEN;
    }

    /** The template the edited configuration is an instance of, or null. */
    private IConfigBean getPrototype()
    {
        Object model = getModel();
        if (!(model instanceof ConfigBeanModel) || !(((ConfigBeanModel)model).getData() instanceof IConfigBean))
        {
            return null;
        }
        IConfigBean bean = (IConfigBean)((ConfigBeanModel)model).getData();
        Object prototypeName = bean.getMetaAttributes() == null ? null : bean.getMetaAttributes().getAttribute("INSTANCE_OF");
        if (prototypeName == null)
        {
            return null;
        }
        try
        {
            Object prototype = bean.getConfigServer().loadConfigElement(prototypeName.toString());
            return prototype instanceof IConfigBean ? (IConfigBean)prototype : null;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** The tool tip telling where the attribute's value comes from (null for SOURCE_OWN). */
    public String getToolTipText(IConfigPath path, int valueSource)
    {
        switch (valueSource)
        {
            case SOURCE_OVERRIDDEN:
                return path.getLastComponent() + " is set in this configuration, over the template's value";
            case SOURCE_TEMPLATE:
                return path.getLastComponent() + " has the template's value";
            default:
                return null;
        }
    }

    /** Binds a combo box to the attribute. */
    public JComboBoxAdapter createJComboBoxAdapter(IConfigPath path, JComboBox comboBox, ViewValueConverter converter)
    {
        return new JComboBoxAdapter(getModelAspectId(path), comboBox,
                                    isFieldEditOnInit(path) ? EditRule.FOR_INIT : EditRule.ALWAYS, converter, getMediator());
    }
}
