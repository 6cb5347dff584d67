/*
 * Creates the package's HTTPS stream handler by reflection for any protocol name starting with
 * https in any case, and returns null for other protocols or when the handler class cannot be
 * loaded or instantiated.
 */
package progress.message.net.https.client;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * This class is a simple factory to generate the HTTPS handler
 */
public class HTTPSURLStreamHandlerFactory
    implements URLStreamHandlerFactory
{
    private static String HTTPS_Handler = "progress.message.net.https.Handler";

    public HTTPSURLStreamHandlerFactory(){}

    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        try
        {
            if (!protocol.toLowerCase().startsWith("https"))
                return null;

            return (URLStreamHandler)Class.forName(HTTPS_Handler).newInstance();
        }
        catch(Exception e)
        {
            return null;
        }
    }
}
