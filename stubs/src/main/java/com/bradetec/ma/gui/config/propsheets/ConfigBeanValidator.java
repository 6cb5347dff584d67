// Stand-in for the management console's ConfigBeanValidator (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

import com.bradetec.ma.plugin.ConfigBeanModel;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;
import modelobjects.framework.model.ModelValidator;

/**
 * Checks a configuration model before it is applied: a new one needs a name.
 */
public class ConfigBeanValidator implements ModelValidator
{
    public ConfigBeanValidator()
    {
    }

    public void validateModelCreation(ModelObjectAdapter modelObject) throws ModelValidationException
    {
        Object model = modelObject.getModelObject();
        if (model instanceof ConfigBeanModel)
        {
            Object name = modelObject.getAspectValue(ModelAspectId.forName(ConfigBeanModel.NAME.toString()));
            if (name == null || name.toString().trim().length() == 0)
            {
                throw new ModelValidationException("A name is required");
            }
        }
        validateModelEdit(modelObject);
    }

    public void validateModelEdit(ModelObjectAdapter modelObject) throws ModelValidationException
    {
    }
}
