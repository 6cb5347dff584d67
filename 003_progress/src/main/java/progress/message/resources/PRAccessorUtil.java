package progress.message.resources;

import java.util.ResourceBundle;

/**
 * What every package's prAccessor does: loads the package's bundle and looks keys up in it.
 * A key whose bundle or entry cannot be found comes back as itself.
 */
public final class PRAccessorUtil
{
    private PRAccessorUtil() {}

    /**
     * Loads the named bundle, first as a resource bundle, then as a class of that name.
     *
     * @return the bundle, or null if it can be loaded neither way
     */
    public static ProgressResources getResource(String baseName)
    {
        Object resource = null;
        try
        {
            // Throwable is caught so that even an error while loading the bundle falls through to
            // the class lookup.
            resource = ResourceBundle.getBundle(baseName);
        }
        catch (Throwable exc)
        {
            try
            {
                // Needs an accessible no-argument constructor; otherwise null is returned.
                resource = Class.forName(baseName).getDeclaredConstructor().newInstance();
            }
            catch (Exception ignore)
            {
                return null;
            }
        }
        // A bundle that is not a ProgressResources also gives null.
        return (resource instanceof ProgressResources) ? (ProgressResources) resource : null;
    }

    /**
     * Returns the text kept under the key in the bundle; the key itself if there is no
     * bundle or no such entry.
     */
    public static String getString(String key, ProgressResources bundle)
    {
        if (bundle == null || key == null)
            return key;
        try
        {
            String s = bundle.getTranString(key);
            // A null text falls back to the key, and so does a missing entry
            // (MissingResourceException).
            return (s == null) ? key : s;
        }
        catch (Exception e)
        {
            return key;
        }
    }
}
