/*
 * Unchecked error for crypto failures; the static helper prints two localized notices to standard
 * output, the second formatted with the given throwable.
 */
package progress.message.crypto;

import java.text.MessageFormat;

public class CryptoError extends Error 
{
    private static final String s_msg = prAccessor.getString("STR007");

    /**
     * Being private, this constructor cannot be called from outside the class, so other code must
     * supply a reason string.
     */
    private CryptoError() 
    {
        super("I thought this error was impossible to create!");
    }

    CryptoError(String reason) 
    {
        super(reason);
    }

    protected static void logNativeLibraryLoadFailure(Throwable t) 
    {
        System.out.println(s_msg);
        String pattern = prAccessor.getString("STR008");
        Object[] args = {t};
        System.out.println(MessageFormat.format(pattern, args));
    }
}
