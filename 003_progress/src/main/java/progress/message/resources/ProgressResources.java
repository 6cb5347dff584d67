package progress.message.resources;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;

/**
 * Base of the prBundle classes: a list resource bundle whose values are TranslatableStrings
 * (plain strings are allowed too).  getTranString returns the text kept under a key.
 */
public abstract class ProgressResources extends ListResourceBundle
{
    /**
     * Returns the text kept under the key.
     *
     * @exception MissingResourceException if no entry has that key
     */
    public String getTranString(String key)
    {
        // getObject also searches parent bundles and throws MissingResourceException for an
        // unknown key.
        Object o = getObject(key);
        if (o instanceof TranslatableString)
            return ((TranslatableString) o).getString();
        // Values that are not TranslatableStrings give their toString text.
        return (o == null) ? null : o.toString();
    }
}
