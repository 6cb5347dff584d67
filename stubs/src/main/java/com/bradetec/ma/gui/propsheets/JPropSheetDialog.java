// Stand-in for the management console's JPropSheetDialog (outside code we do not have).
package com.bradetec.ma.gui.propsheets;

import java.awt.Window;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanModelDescriptor;
import com.bradetec.ma.gui.runtime.propsheets.RuntimeBean;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.PropertyDescriptorHelper;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;

import modelobjects.framework.EditForm;
import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditFailureEvent;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectAdapter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelDescriptor;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelPropagator;
import modelobjects.framework.model.ModelValidator;
import modelobjects.framework.swing.JCheckBoxAdapter;
import modelobjects.framework.swing.JTextFieldAdapter;

/**
 * A property sheet: a dialog that edits one model through an edit form. editInstance() names
 * the model; when shown, initUI() builds the fields, initForm() binds them to model aspects and
 * the model's values are loaded. OK applies the fields to the model, runs the validator and
 * then the propagator (creation or edit), and closes with close command 0; a failure is shown
 * and the dialog stays open.
 */
public class JPropSheetDialog extends JMADialog
{
    private final Object m_modelMetaData;
    private IPlugin m_plugin;
    private Object m_model;
    private boolean m_isNew;
    private EditForm m_editForm;
    private ModelValidator m_validator;
    private ModelPropagator m_propagator;

    public JPropSheetDialog(Window owner, String resourceKey)
    {
        this(owner, resourceKey, (Object)null);
    }

    public JPropSheetDialog(Window owner, String resourceKey, Object modelMetaData)
    {
        super(owner, resourceKey);
        m_modelMetaData = modelMetaData;
    }

    public JPropSheetDialog(Window owner, String resourceKey, Class modelClass)
    {
        this(owner, resourceKey, (Object)modelClass);
    }

    /** Names the model to edit, and whether it is being created. */
    public void editInstance(IPlugin plugin, Object model, boolean isNew) throws Exception
    {
        m_plugin = plugin;
        m_model = model;
        m_isNew = isNew;
    }

    public IPlugin getPlugin()
    {
        return m_plugin;
    }

    public Object getModel()
    {
        return m_model;
    }

    public boolean isNew()
    {
        return m_isNew;
    }

    public Object getModelMetaData()
    {
        return m_modelMetaData;
    }

    public void setValidator(ModelValidator validator)
    {
        m_validator = validator;
    }

    public ModelValidator getValidator()
    {
        return m_validator;
    }

    public void setPropagator(ModelPropagator propagator)
    {
        m_propagator = propagator;
    }

    public ModelPropagator getPropagator()
    {
        return m_propagator;
    }

    public EditForm getEditForm()
    {
        if (m_editForm == null)
        {
            m_editForm = new EditForm(createModelDescriptor());
        }
        return m_editForm;
    }

    public ModelEditMediator getMediator()
    {
        return getEditForm().getModelEditMediator();
    }

    protected ModelDescriptor createModelDescriptor()
    {
        if (m_model instanceof ConfigBeanModel)
        {
            return new ConfigBeanModelDescriptor(((ConfigBeanModel)m_model).getType());
        }
        return new BeanModelDescriptor();
    }

    /** Builds the fields. */
    protected void initUI() throws Exception
    {
    }

    /** Binds the fields to the model's aspects. */
    protected void initForm() throws Exception
    {
    }

    protected void maInitialize()
    {
        try
        {
            ModelEditMediator mediator = getMediator();
            mediator.setModel(new ModelObjectAdapter(m_model, getEditForm().getModelDescriptor()), m_isNew);
            initUI();
            initForm();
            mediator.loadViews();
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Error initializing property sheet.", ex, true);
        }
    }

    protected void onOK()
    {
        try
        {
            ModelEditMediator mediator = getMediator();
            mediator.applyViews();
            ModelObjectAdapter adapter = mediator.getModel();
            if (m_validator != null)
            {
                if (m_isNew)
                {
                    m_validator.validateModelCreation(adapter);
                }
                else
                {
                    m_validator.validateModelEdit(adapter);
                }
            }
            if (m_propagator != null)
            {
                if (m_isNew)
                {
                    m_propagator.propagateModelCreation(adapter);
                }
                else
                {
                    m_propagator.propagateModelEdit(adapter);
                }
            }
            super.onOK();
        }
        catch (Exception ex)
        {
            modelEditFailed(new ModelEditFailureEvent(this, ex));
        }
    }

    /** Shows why the edit could not be applied (a "silentValidationException" was shown already). */
    public void modelEditFailed(ModelEditFailureEvent event)
    {
        Exception ex = event.getException();
        if ("silentValidationException".equals(ex.getMessage()))
        {
            return;
        }
        MgmtConsole.getMgmtConsole().notifyMessage(this, 3, ex.getMessage(), ex, true);
    }

    public ModelAspectId getModelAspectId(Object path)
    {
        return ModelAspectId.forName(path.toString());
    }

    public JTextFieldAdapter createJTextFieldAdapter(Object path, JTextField field, ViewValueConverter converter)
    {
        return new JTextFieldAdapter(getModelAspectId(path), field, EditRule.ALWAYS, converter, getMediator());
    }

    public JCheckBoxAdapter createJCheckBoxAdapter(Object path, JCheckBox checkBox, ViewValueConverter converter)
    {
        return new JCheckBoxAdapter(getModelAspectId(path), checkBox, EditRule.ALWAYS, converter, getMediator());
    }

    /** A label for the field of a config path (or key). */
    public JLabel getResourceLabel(Object path)
    {
        return new JLabel(getResourceString(new Object[] { path, "label" }) + ":");
    }

    /** A label with the text of the key (the path names what it labels). */
    public JLabel getResourceLabel(Object path, String key)
    {
        return new JLabel(ResourceManager.getString(getClass(), key == null ? String.valueOf(path) : key) + ":");
    }

    /**
     * A label with the given text for a field: bold when the field is required, bold italic when
     * its value is set in this configuration over its template's (value source 0, see
     * JConfigDialog.getAttributeValueSource).
     */
    public JLabel getResourceLabel(String text, boolean required, int valueSource)
    {
        JLabel label = new JLabel(text + ":");
        if (valueSource == 0)
        {
            label.setFont(label.getFont().deriveFont(java.awt.Font.BOLD | java.awt.Font.ITALIC));
        }
        else if (required)
        {
            label.setFont(label.getFont().deriveFont(java.awt.Font.BOLD));
        }
        return label;
    }

    public String getResourceString(Object[] keyParts)
    {
        return ResourceManager.getString(getClass(), keyParts);
    }

    /** The text of a unit shown after a field ("seconds", "bytes"...). */
    public String getResourceUnit(String unit)
    {
        return unit;
    }

    /**
     * Describes a model that is not a config bean: a runtime bean's aspects are its attributes,
     * any other object's its bean properties.
     */
    static class BeanModelDescriptor extends ModelDescriptor
    {
        protected ModelAspectAdapter createModelAspectAdapter(final ModelAspectId id)
        {
            return new ModelAspectAdapter(id)
            {
                public Object getAspectValue(Object model) throws Exception
                {
                    if (model instanceof RuntimeBean)
                    {
                        return ((RuntimeBean)model).getAttribute(id.getName());
                    }
                    PropertyDescriptor pd = PropertyDescriptorHelper.find(model.getClass(), id.getName());
                    Method getter = pd == null ? null : pd.getReadMethod();
                    if (getter == null)
                    {
                        throw new IllegalArgumentException("no property " + id.getName());
                    }
                    return getter.invoke(model);
                }

                public void setAspectValue(Object model, Object value) throws Exception
                {
                    if (model instanceof RuntimeBean)
                    {
                        ((RuntimeBean)model).setAttribute(id.getName(), value);
                        return;
                    }
                    PropertyDescriptor pd = PropertyDescriptorHelper.find(model.getClass(), id.getName());
                    Method setter = pd == null ? null : pd.getWriteMethod();
                    if (setter == null)
                    {
                        throw new IllegalArgumentException("no writable property " + id.getName());
                    }
                    setter.invoke(model, value);
                }
            };
        }
    }
}
