/*
 * Supplies the message texts behind the keys looked up through prAccessor in this package, as a
 * two-dimensional key/value table returned by getContents.
 */
package progress.message.jimpl.aspi;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {
    double versionNumber = 1.0;
    Locale theLocale;

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row pairs a lookup key with a TranslatableString holding its message text. The keys
     * match those that ConnectionConsumer passes to prAccessor.getString.
     */
    private static final Object contents[][] = {
        {
            "INVALID_MAXMESSAGES",
            new TranslatableString("Invalid MaxMessages","jimpl.aspi.ConnectionConsumer",72.0,"",true)
        },
        {
            "NO_SESSION",
            new TranslatableString("No Session is retuned from ServerSessionPool","jimpl.aspi.ConnectionConsumer",72.0,"",true)
        },
        {
            "NOT_SAME_CONNECTION",
            new TranslatableString("The session and the connection consumer must be created from the same connection","jimpl.aspi.ConnectionConsumer",72.0,"",true)
        },
        {
            "INVALID_SSPOOL",
            new TranslatableString("Invalid ServerSessionPool","jclient.aspi.ConnectionConsumer",72.0,"",true)
        },
    };
}
