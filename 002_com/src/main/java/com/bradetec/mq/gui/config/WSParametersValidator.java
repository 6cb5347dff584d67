package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mq.gui.config.routes.DefinitionsPlugin;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;

/**
 * Checks the WS-Security parameters edited in a WSSecurityDialog, those of the broker or those of
 * a web service route: a username token needs its password, an X.509 token alias needs the
 * private key password, and (for the broker) a key or trust store location needs the store's
 * password. The broker refuses the same settings when it loads them.
 */
public class WSParametersValidator extends ConfigBeanValidator
{
    private final boolean m_isWSRouteType;

    public WSParametersValidator()
    {
        // With no argument, the parameters are taken to be the broker's.
        this(false);
    }

    /**
     * @param isWSRouteType whether the parameters are those of a web service route
     */
    public WSParametersValidator(boolean isWSRouteType)
    {
        m_isWSRouteType = isWSRouteType;
    }

    public void validateModelCreation(ModelObjectAdapter model) throws ModelValidationException
    {
        // If validate throws, the superclass checks are not run.
        validate(model);
        super.validateModelCreation(model);
    }

    public void validateModelEdit(ModelObjectAdapter model) throws ModelValidationException
    {
        // As on creation, the password rules are checked before the superclass checks, and a
        // failure stops them.
        validate(model);
        super.validateModelEdit(model);
    }

    private void validate(ModelObjectAdapter model) throws ModelValidationException
    {
        // The model object must be a ConfigBeanModel, or the cast throws ClassCastException.
        IAttributeMap params = ((ConfigBeanModel)model.getModelObject()).getData();
        // A route keeps its token settings at the DefinitionsPlugin paths and the broker at the
        // WSSecurityDialog paths. Only the broker branch also checks the key store and trust store
        // passwords.
        if (m_isWSRouteType)
        {
            requirePassword(params, DefinitionsPlugin.USERNAMETOKEN_USERNAME, DefinitionsPlugin.USERNAMETOKEN_PASSWORD,
                            "Password for the Username token cannot be null or empty string.");
            requirePassword(params, DefinitionsPlugin.X509TOKEN_ALIAS, DefinitionsPlugin.X509TOKEN_PASSWORD,
                            "Private key password for the X.509 token cannot be null or empty string.");
        }
        else
        {
            requirePassword(params, WSSecurityDialog.USERNAMETOKEN_USERNAME, WSSecurityDialog.USERNAMETOKEN_PASSWORD,
                            "Password for the broker Username token cannot be null or empty string.");
            requirePassword(params, WSSecurityDialog.X509TOKEN_ALIAS, WSSecurityDialog.X509TOKEN_PASSWORD,
                            "Private key password for the broker X.509 token cannot be null or empty string.");
            requirePassword(params, WSSecurityDialog.KEYSTORE_LOCATION, WSSecurityDialog.KEYSTORE_PASSWORD,
                            "Password for the broker key store cannot be null or empty string.");
            requirePassword(params, WSSecurityDialog.TRUSTSTORE_LOCATION, WSSecurityDialog.TRUSTSTORE_PASSWORD,
                            "Password for the broker trust store cannot be null or empty string.");
        }
    }

    /**
     * A non-empty value at the first path needs a non-empty value at the second.
     */
    private static void requirePassword(IAttributeMap params, IConfigPath name, IConfigPath password, String message)
        throws ModelValidationException
    {
        // If the first value is absent or blank, the setting is not in use, so no password is
        // required.
        if (isEmpty(params.getAttribute(name)))
            return;
        if (isEmpty(params.getAttribute(password)))
            throw new ModelValidationException(message);
    }

    private static boolean isEmpty(Object value)
    {
        // A value made only of whitespace counts as empty, so a password of "   " is refused just
        // as an absent one is.
        return value == null || value.toString().trim().length() == 0;
    }
}
