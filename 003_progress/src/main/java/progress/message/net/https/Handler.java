package progress.message.net.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import progress.message.net.https.client.HTTPSURLConnection;

/**
 * The URL stream handler of https URLs: connections use the product's SSL sockets
 * (and its SSL settings) through HTTPSURLConnection.
 */
public class Handler extends java.net.URLStreamHandler
{
    /**
     * A public no-argument constructor is needed because java.net.URL creates protocol handlers by
     * class name.
     */
    public Handler()
    {
    }

    protected URLConnection openConnection(URL url) throws IOException
    {
        return new HTTPSURLConnection(url);
    }

    protected int getDefaultPort()
    {
        // An https URL without a port goes to 443.
        return 443;
    }
}
