package progress.message.resources;

import java.text.MessageFormat;

/**
 * Fills the numbered placeholders ({0}, {1}, ...) of a text taken from a bundle.
 * The texts follow MessageFormat's rules (a quote is written '').
 */
public final class prMessageFormat
{
    private prMessageFormat() {}

    public static String format(String pattern, Object... args)
    {
        // A null pattern gives null, not an exception.
        if (pattern == null)
            return null;
        try
        {
            return MessageFormat.format(pattern, args);
        }
        catch (IllegalArgumentException e)
        {
            // a text that is not a valid pattern is shown as it is, followed by its arguments
            StringBuilder sb = new StringBuilder(pattern);
            // For example, pattern "a {x" with arguments 1 and 2 gives "a {x 1, 2".
            if (args != null)
                for (int i = 0; i < args.length; i++)
                    sb.append(i == 0 ? " " : ", ").append(args[i]);
            return sb.toString();
        }
    }
}
