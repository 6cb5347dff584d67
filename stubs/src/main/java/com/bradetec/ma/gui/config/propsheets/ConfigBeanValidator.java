// Stand-in for the management console's ConfigBeanValidator (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;
import modelobjects.framework.model.ModelValidator;

/**
 * Checks a configuration model before it is applied: a new one is checked as an edited one.
 * The plug-ins' validators add their own checks (a new model may get its name from them).
 */
public class ConfigBeanValidator implements ModelValidator
{
    public ConfigBeanValidator()
    {
    }

    public void validateModelCreation(ModelObjectAdapter modelObject) throws ModelValidationException
    {
        validateModelEdit(modelObject);
    }

    public void validateModelEdit(ModelObjectAdapter modelObject) throws ModelValidationException
    {
    }
}
