/*
 * Supplies the key-to-message table that prAccessor loads by this class's full name, pairing each
 * message key with a TranslatableString holding its text.
 */
package progress.message.net.ssl.jsafe;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {
    double versionNumber=1.0;
    Locale theLocale;
    /**
     * Returns the shared static table itself, so every caller gets the same array.
     */
    public Object[][] getContents() {
        return contents;
    }
    /**
     * Each row pairs a key with a TranslatableString, and {0} and {1} in a message are
     * placeholders for arguments. Keys must stay unique; STR003 and STR010 repeat the text of
     * STR002 and STR001 under separate keys.
     */
    private static final Object[][] contents =  {
    { "STR001", new TranslatableString ( "No trusted CA certificate is specified.", "jsafeSSLClientControl", 77.0, "", true )},
    { "STR002", new TranslatableString ( "Unable to load CA certificate {0}: {1}", "jsafeSSLClientControl", 71.0, "", true )},
    { "STR003", new TranslatableString ( "Unable to load CA certificate {0}: {1}", "jsafeSSLServerControl", 71.0, "", true )},
    { "STR004", new TranslatableString ( "Unable to install trust decider {0}: {1}", "jsafeSSLClientControl", 84.0, "", true )},
    { "STR005", new TranslatableString ( "Failed to instantiate a SSL ServerSocket: unknown host ", "jsafeSSLImpl", 79.0, "", true )},
    { "STR006", new TranslatableString ( "Failed to instantiate a SSL Socket: ", "jsafeSSLImpl", 60.0, "", true )},
    { "STR007", new TranslatableString ( "Failed to instantiate a SSL ServerSocket: ", "jsafeSSLImpl", 70.0, "", true )},
    { "STR008", new TranslatableString ( "Unable to set RSA server certificate or private key: ", "jsafeSSLServerControl", 77.0, "", true )},
    { "STR009", new TranslatableString ( "RSA cipher-suites can not be used.", "jsafeSSLServerControl", 57.0, "", true )},
    { "STR010", new TranslatableString ( "No trusted CA certificate is specified.", "jsafeSSLServerControl", 77.0, "", true )},
    
};
}
