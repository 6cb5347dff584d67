/*
 * Implements an HTTPS URLConnection over sockets from the SSL socket factory, writing an HTTP/1.0
 * request line and headers by hand and parsing the status line and headers itself. Nothing is sent
 * until getInputStream runs, either directly or through a header getter. It connects, sends the
 * request line, the headers and any body buffered by getOutputStream, then reads the status and
 * headers, following 3xx redirects and a 100 response. SSL and proxy settings live in a
 * per-connection copy of the shared master properties, and X-HTTPS- request properties or
 * setProxyConfig must change them before that first call. markSSLSocketAvailable puts a socket
 * into a static pool, and a later connection with the same URL and matching SSL settings can reuse
 * it.
 */
package progress.message.net.https.client;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import progress.message.net.ISocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.https.Handler;
import progress.message.net.ssl.ProgressSslSocketFactory;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.SessionConfig;

final public class HTTPSURLConnection
    extends URLConnection
{
    /**
     * When set, the steps of connecting, socket reuse and response parsing are printed to standard
     * output.
     */
    private static boolean HTTPS_DEBUG = false;
    private static boolean HTTPS_DEBUG_SSL = false;

    /**
     * LF and CR byte values used by readLine; __EOL ends the request line, each header and the
     * header block.
     */
    private static int __NEWLINE = 0x0A;
    private static int __RETURN  = 0x0D;
    private static byte[] __EOL = "\r\n".getBytes();

    /**
     * Response header names in arrival order, lower-cased, with duplicates kept; the index-based
     * getters read this list.
     */
    private Vector headerFieldIndex = null;
    /**
     * Lower-cased response header name mapped to the last value seen for it.
     */
    private Hashtable headerFieldHash = null;
    /**
     * Headers to send, keyed as callers gave them; the constructor presets Host.
     */
    private Hashtable requestProperties = null;
    /**
     * Pool shared by all instances, holding only holders released by markSSLSocketAvailable; every
     * access synchronizes on this Vector.
     */
    private static Vector socketholders = new Vector(); 
    /**
     * Holder of the socket this connection is using; null before connect and after disconnect or
     * release.
     */
    private SocketHolder m_holder = null;

    private int responseCode = 0;
    private String responseMessage = "";

    /**
     * Request body collected by getOutputStream before connecting; sendAnyData writes it after the
     * headers.
     */
    private ByteArrayOutputStream cacheOS = null;

    protected InputStream m_in = null;
    protected OutputStream m_out = null;

    private String requestMethod = "POST";
    /**
     * The master table is the system Properties object itself; in the broker it is filled once
     * from the broker configuration, and each connection then works on a clone of it.
     */
    private static boolean master_properties_initialized = false;
    private static Properties master_connect_properties = System.getProperties();
    private Properties connect_properties = System.getProperties(); 

    
    private boolean bUsingProxy = false;

    /**
     * Passed when building https redirect URLs so that they resolve through this package's
     * Handler.
     */
    private static URLStreamHandler s_handler = new Handler();

    private IHttpProxyConfig m_httpProxyConfig;
    /**
     * Recorded from the first socket getNewSocket creates; a socket reused from the pool does not
     * set them.
     */
    private X509Certificate m_peerCertificate = null;
    private X509Certificate[] m_peerCertificateChain = null;
    
    /**
     * Copies the standard proxy settings into TUNNELING_PROXY_HOST/PORT unless a tunneling host is
     * already set. https is checked after http, so when both hosts exist the https host and port
     * win. A port is copied only together with its host.
     */
    private void setUsingProxy()
    {
        String value = null;
        if (connect_properties.get("TUNNELING_PROXY_HOST")==null)
        {
            if ( (value = (String) connect_properties.get("http.proxyHost")) != null) 
            {
                connect_properties.put("TUNNELING_PROXY_HOST", value);
                if ( (value = (String) connect_properties.get("http.proxyPort")) != null) 
                    connect_properties.put("TUNNELING_PROXY_PORT", value);
                bUsingProxy = true;
            }
            if ( (value = (String) connect_properties.get("https.proxyHost")) != null) 
            {
                connect_properties.put("TUNNELING_PROXY_HOST", value);
                if ( (value = (String) connect_properties.get("https.proxyPort")) != null) 
                    connect_properties.put("TUNNELING_PROXY_PORT", value);
                bUsingProxy = true;
            }
        }
        else
            bUsingProxy = true;
    }

    /**
     * Outside the broker the flag stays false and nothing is loaded, so the master table remains
     * the plain system properties. In the broker, failures are ignored and the flag is still set,
     * so the lookup is tried only once.
     */
    static void loadMasterProperties()
    {
        synchronized (master_connect_properties)
        {
            if (master_properties_initialized) return;
    
            if (SessionConfig.IN_BROKER)
            {
                try
                {
                    // if this is called from broker, get connection properties from the broker configuration.
                    // use reflection to access to the broker class func to make this class works on client side.
                    Class c = Class.forName("progress.message.broker.Config");
                    Class [] argTypes = new Class[] { Hashtable.class };
                    Method m = c.getMethod ("getConnectionProperties", argTypes);
                    Object[] argvalues = new Object[]{ master_connect_properties };
                    m.invoke(null, argvalues);
                }
                catch(Exception e){}
    
                master_properties_initialized = true;
            }
        }
    }
    /**
     * Cloning keeps X-HTTPS- settings and proxy entries made on this connection out of the master
     * table and out of other connections.
     */
    void setConnectionProperties()
    {
        loadMasterProperties();            
        connect_properties = (Properties) master_connect_properties.clone();
        setUsingProxy();
    }

    public HTTPSURLConnection(URL url) throws IOException
    {
        super(url);

        if (HTTPS_DEBUG)
            System.out.println("Creating a new HTTPSURLConnection: url = " + url);

        // Must run before any setRequestProperty or setProxyConfig, since both write into
        // connect_properties.
        setConnectionProperties();

        headerFieldIndex = new Vector();
        headerFieldHash = new Hashtable();
        requestProperties = new Hashtable();
        
        // set the default host header
        String host = url.getHost();
        // getPort is -1 when the URL names no port, so host h gives "h"; with port 8443 it gives
        // "h:8443".
        if (url.getPort() > 0)
            host = url.getHost() + ":" + url.getPort();
        
        requestProperties.put("Host", host);
    }

    /**
     * Does nothing while both streams are open. Otherwise it takes a pooled socket if one fits, or
     * else opens a new one.
     */
    public synchronized void connect() throws IOException
    {
        ISocket socket = null;

        if (m_out == null || m_in == null)
        {
           synchronized (socketholders)
           {
               Enumeration enumeration = socketholders.elements();

               while (enumeration.hasMoreElements()) 
               {
                    SocketHolder holder = (SocketHolder) enumeration.nextElement();

                    if (HTTPS_DEBUG)
                    System.out.println("HTTPS_DEBUG: HTTPSURLConnection.connect(): checking for existing " + url + " socket: available = " + holder.getSocketAvailable() + " holder.URI = " + holder.getURL());

                    // A holder fits when it is marked available, its URL equals this URL and the
                    // four SSL settings in m_checks agree.
                    if (holder.getSocketAvailable() && holder.match(this))
                    {
                        socket = holder.getSSLSocket(); 

                        try 
                        {       
                            // The flush tests whether the pooled socket still accepts writes; if
                            // it throws, the holder is skipped.
                            socket.getOutputStream().flush();
                            holder.setSocketAvailable(false);

                            if (HTTPS_DEBUG || HTTPS_DEBUG_SSL)
                                System.out.println("HTTPS_DEBUG: HTTPSURLConnection.connect(): Reusing existing SSLSocket:" + holder.getURL().toExternalForm());
                    
                            m_holder = holder;
                            break;
                        }
                        catch (Exception e)
                        {
                            if (HTTPS_DEBUG || HTTPS_DEBUG_SSL)
                                System.out.println("HTTPS_DEBUG: HTTPSURLConnection.connect(); Cannot reuse this " + holder.getURL() + " SSLSocket " + e.getMessage());

                            socket = null;
                            m_holder = null;
                            continue;
                         }
                        finally 
                        {
                            // The holder leaves the pool whether it was reused or failed, so a
                            // dead socket is dropped and a reused one is not handed to a second
                            // connection.
                            socketholders.removeElement(holder);
                        }
                    }
               }
           }
            
            if (socket == null)
            {
                if (HTTPS_DEBUG || HTTPS_DEBUG_SSL)
                    System.out.println("HTTPS_DEBUG: HTTPSURLConnection.connect(): Creating SSLSocket for " + url);

                socket = getNewSocket(url);                    
                // The holder keeps a reference to this connection's properties, so later match
                // calls compare against these settings.
                SocketHolder holder_new = new SocketHolder(socket, url, connect_properties);
                // A new socket enters the pool only when markSSLSocketAvailable is called.
                holder_new.setSocketAvailable(false); 
                m_holder = holder_new;
            }

            m_in = socket.getInputStream();
            // Request bytes collect in a 1024-byte buffer and reach the socket when it fills or is
            // flushed.
            m_out = new BufferedOutputStream(socket.getOutputStream(), 1024);
            
            connected = true;
        }
    }
    
    private ISocket getNewSocket(URL url) throws IOException
    {
        ProgressSslSocketFactory sslFactory = (ProgressSslSocketFactory) ProgressSocketFactory.getFactory(1);
        // The proxy config is null unless setProxyConfig accepted one; connect_properties supplies
        // the SSL and tunneling settings.
        ISocket socket = sslFactory.createProgressSocket(null, url.getHost(), url.getPort(), connect_properties, m_httpProxyConfig);
        
        if(socket != null)
        {
            // Only the first socket's certificates are kept, so a socket replaced in sendURL does
            // not overwrite them.
            if(m_peerCertificate == null)
                m_peerCertificate = socket.getPeerCertificate();

            if(m_peerCertificateChain == null)
                m_peerCertificateChain = socket.getPeerCertificateChain();
        }
        return socket;
    }

    public X509Certificate getPeerCertificate()
    {
        return m_peerCertificate;
    }

    public X509Certificate[] getPeerCertificateChain()
    {
        return m_peerCertificateChain;
    }

    /**
     * Closes the streams and the held socket instead of returning it to the pool, and clears the
     * headers and peer certificates. responseCode and responseMessage keep their last values.
     */
    public void disconnect()
    {
        if (!connected) return;
        
        try
        {
            if (m_out != null)
                m_out.close();
            if (m_in != null)
                m_in.close();
        }
        catch(IOException e){}
        
        try
        {
            if (m_holder != null)
            {
                if (HTTPS_DEBUG_SSL)
                    System.out.println("HTTPS_DEBUG: closing socket for " + m_holder.getURL());
                m_holder.getSSLSocket().close();
            }
        }
        catch(Exception e){}
        finally
        {
           m_out = null;
           m_in = null;
           connected = false;
           m_holder = null;
           headerFieldIndex.clear();
           headerFieldHash.clear();
           m_peerCertificate = null;
           m_peerCertificateChain = null;
        }
    }

    /**
     * Returns the socket in use to the pool for a later matching connection and drops this
     * connection's claim on it; does nothing if no holder is held.
     */
    public void markSSLSocketAvailable()
    {
        if (m_holder != null)
        {
            m_holder.setSocketAvailable(true);

           synchronized (socketholders)
           {
               socketholders.addElement(m_holder);
           }    
        }
        m_holder = null;
    }

    public boolean usingProxy()
    {
        return bUsingProxy;
    }

    final public InputStream getInputStream() throws IOException
    {
        if (!connected)
        {
            // The order is the order of the HTTP exchange: request line, headers, blank line,
            // body, then status line and headers.
            connect();
            sendURL();
            sendRequestHeaders();
            sendAnyData();

            readResponseCode();
            readResponseHeaders();
            
            // A redirect runs the whole sequence again for the new URL before a 100 response is
            // handled.
            handleReDirect();
            handleContinue();
        }
        
        // With doInput false the request is still sent and the response headers read, but no
        // stream is returned.
        if (doInput)
            return m_in;

        return null;
    }

    private void handleContinue() throws IOException
    {

        if (responseCode != 100)
            return;

        // try to send the CONTINUE here.
        byte[] b = new byte[1];
        // A single zero byte is written and flushed, then the status and headers that follow
        // replace responseCode and are appended to the existing header lists.
        b[0] = 0;

        m_out.write(b);
        m_out.flush();

        // read the next response code.
        readResponseCode();

        // read the next response headers.
        readResponseHeaders();
    }

    /**
     * For any 3xx with a Location header the URL is replaced and the request is sent again on new
     * streams. Errors are only printed, and a redirect to a bad URL is not followed.
     */
    private void handleReDirect()
    {
        // For example, 302 with a Location header is followed; 200, or 302 without Location,
        // returns at once.
        if (responseCode < 300 || responseCode >= 400)
            return;

        // The connection is already marked connected here, so this lookup reads the parsed headers
        // without sending again.
        String location = getHeaderField("location");
        if (location == null)
           return;

        try
        {
            // format of https://
            if (location.regionMatches(true, 0, "https", 0, 5))
                url = new URL(null, location, s_handler);
            else  
                url = new URL(location);

            String host = url.getHost();
            if (url.getPort() > 0)
                host = url.getHost() + ":" + url.getPort();
            // The Host header is rewritten for the new URL, because the constructor's value no
            // longer applies.
            requestProperties.put("Host", host);
        }
        catch(Exception urlException)
        {
            urlException.printStackTrace();
            return;
        }

        try
        {
            m_in.close();
            m_out.close();
        }
        catch(IOException e){}

        // Resetting this state makes the nested getInputStream connect and send the full request
        // again, so a chain of redirects is followed the same way.
        connected = false;
        m_in = null;
        m_out = null;
        headerFieldIndex.clear();
        headerFieldHash.clear();

        try 
        {
            getInputStream();

        } 
        catch (Exception any)
        {
             any.printStackTrace(); 
        }
    }

    /**
     * Once connected, writes go straight to the socket stream; before that they go to a memory
     * buffer sent by getInputStream.
     */
    final public OutputStream getOutputStream() throws IOException
    {
        if (connected)
            return m_out;

        if (doOutput)
        {
            // make sure the request method is set to "POST"
            if (!getRequestMethod().equals("POST"))
               setRequestMethod("POST");

            if (cacheOS == null)
                cacheOS = new ByteArrayOutputStream(512);
            return cacheOS;
        }

        // Thrown only when not connected and doOutput is false.
        throw new ProtocolException("Cannot write to a URLConnection if doOutput == false");
    }

    /**
     * getFile includes any query, so path /a with query x=1 under POST gives "POST /a?x=1
     * HTTP/1.0".
     */
    private void sendURL() throws IOException
    {
        String uri = url.getFile();
        if(uri == null || uri.length() == 0)
            uri = "/";            
        String theURL = getRequestMethod() + " " + uri + " " + "HTTP/1.0";
                
        try 
        {
            m_out.write(theURL.getBytes());
            m_out.write(__EOL);
         }
         catch (IOException e)
         {
            //if the currently open socket was dropped, the above write will fail and get caught here
            //re-create a new socket and resend the URL and continue

            if (HTTPS_DEBUG_SSL)
                System.out.println("HTTPS_DEBUG: Failed to send the http command - " + theURL);

            // The new socket replaces the one inside the current holder and both streams are
            // rebuilt before the line is written again; a second failure is thrown to the caller.
            synchronized (this)
            {
                 ISocket socket = getNewSocket(url);

                 try
                 {
                     m_holder.getSSLSocket().close();
                 }
                 catch (Exception ce) {}

                 m_holder.setSSLSocket(socket);

                 m_in = socket.getInputStream();
                 m_out = new BufferedOutputStream(socket.getOutputStream(), 1024);
                 m_out.write(theURL.getBytes());
                 m_out.write(__EOL);
            }
        }
   }

    /**
     * Header order follows Hashtable enumeration and is not defined; no Content-Length is added
     * here, so a body length must come from setRequestProperty.
     */
    private void sendRequestHeaders() throws IOException
    {
        Enumeration keys = requestProperties.keys();
        String key = null, 
               outputString = null;

        while(keys.hasMoreElements())
        {
            key = (String) keys.nextElement();
            outputString = key + ": " + requestProperties.get(key);
            m_out.write(outputString.getBytes());
            m_out.write(__EOL);
        }

        // send the final carriage return
        m_out.write(__EOL);
    }

    /**
     * No-op without a buffered body; after the body is written and flushed, reset empties the
     * buffer.
     */
    private void sendAnyData() throws IOException
    {
        if (!doOutput || cacheOS == null)
            return;

        cacheOS.writeTo(m_out);
        m_out.flush();
        cacheOS.reset();
    }

    /**
     * The code is the three characters after the first space. "HTTP/1.0 200 OK" has its first
     * space at 8, giving code "200" from 9 to 12, and because its length 15 is more than 13 the
     * message is "OK".
     */
    private void readResponseCode() throws IOException
    {
        String responseLine = readLine();

        if (HTTPS_DEBUG)
            System.out.println("HTTPS_DEBUG: in readResponseCode - responseLine = " + responseLine);

        // the response code is three chars
        int responseCodeIndex = responseLine.indexOf(" ");
        String responseCodeStr = responseLine.substring(responseCodeIndex + 1, responseCodeIndex + 4);

        try
        {
            responseCode = Integer.parseInt(responseCodeStr);
        }
        catch (NumberFormatException nfe)
        {
            throw new IOException("Could not read response code: " + nfe.getMessage());
        }

        if (responseLine.length() > responseCodeIndex + 5)
            responseMessage = responseLine.substring(responseCodeIndex + 5).trim();

        if (HTTPS_DEBUG)
            System.out.println("HTTPS_DEBUG: in readResponseCode - responseCode = " + responseCode + " responseMessage = " + responseMessage);
    }

    /**
     * Reads up to the empty line. Names are stored in lower case, and a repeated name
     * keeps only its last value in the map while every copy is added to the index list.
     */
    private void readResponseHeaders() throws IOException
    {
        String line = null, key = null, value = null;

        while ((line = readLine()) != null)
        {
            if (HTTPS_DEBUG)
               System.out.println("HTTPS_DEBUG: in readResponseHeaders - line = " + line);

            int colPos = line.indexOf(":");
            key = line.substring(0,colPos).toLowerCase();
            value = line.substring(colPos + 1).trim();
            headerFieldIndex.addElement(key);
            headerFieldHash.put(key, value);
        }
    }

    /**
     * Each byte becomes one char, CR is dropped wherever it appears and LF ends the line. End of
     * stream throws with the bytes read so far, and an empty line returns null.
     */
    private String readLine() throws IOException
    {
        StringBuffer line = new StringBuffer();

        int ch;

        while ( (ch = m_in.read()) != __NEWLINE ) 
        { 
            if (ch == -1) 
            {
                if (HTTPS_DEBUG || HTTPS_DEBUG_SSL) 
                    System.out.println("HTTPS_DEBUG: Failed to read the response - connection reset by the peer.");
       
                throw new IOException("Failed to read the response - connection reset by the peer, bytes read = " + line.toString()); 
            }

            if (ch != __RETURN)
                line.append((char) ch);
        }

        if (line.length() <= 0)
            return null;

        return line.toString();
    }

    /**
     * Only GET and POST are accepted, in any case, and the method is stored exactly as given.
     */
    final public void setRequestMethod(String method)throws ProtocolException
    {
        if (!method.equalsIgnoreCase("POST") && !method.equalsIgnoreCase("GET"))
        {
            throw new ProtocolException("Invalid HTTP method: " + method);
        }
        requestMethod = method;
    }

    /**
     * The first lookup while unconnected sends the request. An IOException is printed, and the
     * lookup then runs on whatever headers were read.
     */
    final public String getHeaderField(String key)
    {
        // if not connected, assume they are looking in the header
        if (!connected)
        {
            try
            {
                getInputStream();
            }
            catch(IOException ioE)
            {
                ioE.printStackTrace();
            }
        }
        return (String) headerFieldHash.get(key.toLowerCase());
    }

    /**
     * With a repeated name, each of its positions returns the last value seen for that name.
     */
    final public String getHeaderField(int index)
    {
        String field = null;
        String key = getHeaderFieldKey(index);
        if (key != null)
            field = getHeaderField(key);
        return field;
    }

    /**
     * Does not send the request; before a response, or for an index past the end, it returns null.
     */
    final public String getHeaderFieldKey(int index)
    {
        String key = null;
        if (index < headerFieldIndex.size())
            key = (String) headerFieldIndex.elementAt(index);

        return key;
    }

    /**
     * The value is parsed with the pattern shown; an absent or unparseable value returns
     * defaultValue.
     */
    final public long getHeaderFieldDate(int index, long defaultValue)
    {
        String theDate = getHeaderField(index);
        try
        {
            if (theDate == null)
                return defaultValue;
            SimpleDateFormat dateParser = new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss z");
            Date date = dateParser.parse(theDate);
            return date.getTime();
        }
        catch (ParseException e)
        {
            return defaultValue;
        }
    }

    /**
     * Lower-cases the key here as well, though getHeaderField lower-cases it again.
     */
    final public long getHeaderFieldDate(String key, long defaultValue)
    {
        String theDate = getHeaderField(key.toLowerCase());
        try
        {
            if (theDate == null)
                return defaultValue;
            SimpleDateFormat dateParser = new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss z");
            Date date = dateParser.parse(theDate);
            return date.getTime();
        }
        catch (ParseException e)
        {
            return defaultValue;
        }
    }

    /**
     * An absent or non-numeric field gives defaultValue.
     */
    final public int getHeaderFieldInt(int index, int defaultValue)
    {
        int value = defaultValue;
        String field = getHeaderField(index);

        return retrieveHeaderFieldIntValue(defaultValue, field, value);
    }

    final public int getHeaderFieldInt(String key, int defaultValue)
    {
        int value = defaultValue;
        String field = getHeaderField(key.toLowerCase());

        return retrieveHeaderFieldIntValue(defaultValue, field, value);
    }

    /**
     * valueParam already equals defaultValue at both call sites. "42" gives 42, and "abc" gives
     * defaultValue.
     */
    private static int retrieveHeaderFieldIntValue(int defaultValue, String field, int valueParam)
    {
        int value = valueParam;

        if (field == null)
            return value;
        try
        {
            value = Integer.parseInt(field);
        }
        catch(NumberFormatException nfe)
        {
            value = defaultValue;
        }

        return value;
    }

    final public String getContentEncoding()
    {
        return getHeaderField("Content-Encoding");
    }

    /**
     * With no Content-Length header, or a non-numeric one, the result is -1.
     */
    final public int getContentLength()
    {
        int contentLength = getHeaderFieldInt("Content-Length", -1);
        if (HTTPS_DEBUG)
            System.out.println("HTTPS_DEBUG: getContentLength returning " + contentLength);
        return contentLength;
    }

    final public String getContentType()
    {
        return getHeaderField("Content-Type");
    }

    /**
     * Returns 0 when Date is absent or does not parse.
     */
    final public long getDate()
    {
        String theDate = getHeaderField("Date");
        try
        {
            if (theDate == null)
                return (long) 0;
            SimpleDateFormat dateParser = new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss z");
            Date date = dateParser.parse(theDate);
            return date.getTime();
        }
        catch (ParseException e)
        {
            return (long) 0;
        }
    }

    /**
     * Same as getDate, except that a parse failure also prints the stack trace.
     */
    final public long getLastModified()
    {
        String theDate = getHeaderField("Last-Modified");
        try
        {
            if (theDate == null)
                return (long) 0;
            SimpleDateFormat dateParser = new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss z");
            Date date = dateParser.parse(theDate);
            return date.getTime();
        }
        catch (ParseException pe)
        {
            if (HTTPS_DEBUG)
                System.out.println("Failed parsing date ((" + theDate + ")).");
            pe.printStackTrace();

            return (long) 0;
        }
    }

    final public String getRequestMethod()
    {
        return requestMethod;
    }

    final public int getHTTPResponseCode()
    {
        return responseCode;
    }

    final public String getHTTPResponseMessage()
    {
        return responseMessage;
    }

    /**
     * Keys starting with X-HTTPS- are never sent as headers.
     */
    final public void setRequestProperty(String key, String value)
    {
        // Check to see if this a filtered value, if not put it, otherwise it is stored in the connection properties
        if (!filterRequestProperty(key, value))
            requestProperties.put(key, value);

    }

    /**
     * Returns true for every X-HTTPS- key, mapped or not, so an unmapped one is dropped. Mapped
     * values go into connect_properties, which getNewSocket and socket matching read, so they must
     * be set before the request is sent.
     */
    private boolean filterRequestProperty(String key, String prop)
    {
        // A safe check to see if it is a possible SSL prop
        if (!(key.toUpperCase().startsWith("X-HTTPS-")))
            return false;
            
        if (key.equalsIgnoreCase("X-HTTPS-CipherSuites") || key.equalsIgnoreCase("X-HTTPS-WS-BindingCipherSuite"))
             connect_properties.setProperty("SSL_CIPHER_SUITES",prop);
        else if (key.equalsIgnoreCase("X-HTTPS-ClientAuthCertificate"))
             connect_properties.setProperty("SSL_CERTIFICATE_CHAIN",prop);
        else if (key.equalsIgnoreCase("X-HTTPS-ClientAuthCertificateForm"))
             connect_properties.setProperty("SSL_CERTIFICATE_CHAIN_FORM",prop);
        else if (key.equalsIgnoreCase("X-HTTPS-PrivateKey"))
             connect_properties.setProperty("SSL_PRIVATE_KEY", prop);
        else if (key.equalsIgnoreCase("X-HTTPS-PrivateKeyPassword"))
             connect_properties.setProperty("SSL_PRIVATE_KEY_PASSWORD", prop);
        else if (key.equalsIgnoreCase("X-HTTPS-PrivateKeyForm"))
             connect_properties.setProperty("SSL_PRIVATE_KEY_FORM", prop);
        else if (key.equalsIgnoreCase("X-HTTPS-CACertificatePath"))
             connect_properties.setProperty("SSL_CA_CERTIFICATES_DIR",prop);
        else if (key.equalsIgnoreCase("X-HTTPS-ClientKeyStoreURL"))
             connect_properties.setProperty("JSSE_KEYSTORE_LOCATION",prop);
        else if (key.equalsIgnoreCase("X-HTTPS-ClientKeyStoreType"))
             connect_properties.setProperty("JSSE_KEYSTORE_TYPE",prop);
        else if (key.equalsIgnoreCase("X-HTTPS-ClientKeyStorePassword"))
             connect_properties.setProperty("JSSE_KEYSTORE_PASSWORD",prop);
        else if (key.equalsIgnoreCase("X-HTTPS-ClientKeyAlias"))
             connect_properties.setProperty("JSSE_KEYSTORE_ALIAS",prop);
        else if (key.equalsIgnoreCase("X-HTTPS-ClientKeyPassword"))
             connect_properties.setProperty("JSSE_KEYSTORE_KEY_PASSWORD",prop);
        else if (key.equalsIgnoreCase("X-HTTPS-ClientTrustStoreURL"))
             connect_properties.setProperty("JSSE_TRUSTSTORE_LOCATION",prop);
        else if (key.equalsIgnoreCase("X-HTTPS-ClientTrustStoreType"))
             connect_properties.setProperty("JSSE_TRUSTSTORE_TYPE",prop);
        else if (key.equalsIgnoreCase("X-HTTPS-ClientTrustStorePassword"))
             connect_properties.setProperty("JSSE_TRUSTSTORE_PASSWORD",prop);

        return true;
    }

    final public String getRequestProperty(String key)
    {
        return (String) requestProperties.get(key);
    }
    
    /**
     * The settings whose values must agree before a pooled socket can be reused.
     */
    static String[] m_checks = new String[] {"SSL_CIPHER_SUITES"
                                             ,"SSL_CERTIFICATE_CHAIN"
                                             ,"SSL_PRIVATE_KEY"
                                             ,"SSL_CA_CERTIFICATES_DIR"};
    
    /**
     * Pairs a pooled socket with the URL and properties it was opened with, plus the flag for
     * whether it may be taken.
     */
    private class SocketHolder
    {
        private URL m_url = null;
        private ISocket m_socket = null;
        private boolean m_available = false;
        private Properties m_properties = null;
        
        SocketHolder(ISocket socket, URL url, Properties properties)
        {
            m_url = url;
            m_socket = socket;
            m_properties = properties;
        }

        URL getURL()
        {
            return m_url;
        }

        ISocket getSSLSocket()
        {
            return m_socket;
        }

        void setSSLSocket(ISocket socket)
        {
            m_socket = socket;
        }

        synchronized void setSocketAvailable(boolean value)
        {
            m_available = value;
        }

        synchronized boolean getSocketAvailable()
        {
            return m_available;
        }

        /**
         * The URL is compared with URL.equals, and the four settings in m_checks must also agree.
         */
        boolean match(HTTPSURLConnection uc)
        {
            return m_url.equals(uc.url)
                && compatableProperties(m_properties, uc.connect_properties);
        }

        /**
         * A setting matches when it is absent on both sides or equal on both. Suites "A" against
         * absent fails, and absent against absent passes.
         */
        private boolean compatableProperties(Properties current, Properties candidate)
        {
            if (current == candidate)return true;
                        
            for (int i=0;i<m_checks.length;i++)
            {
               String name = m_checks[i];
                              
               String p1 = (String)current.getProperty(name);
               String p2 = (String)candidate.getProperty(name);
                              
               if (p1!=null || p2!=null)
               {
                  if (p1==null || p2==null)return false;
                  if (!p1.equals(p2))return false;
               }
            }
            return true;
        }
    }

    /**
     * Ignored for a null config or blank host. To take effect it must be called before the first
     * socket is created.
     */
    public void setProxyConfig(IHttpProxyConfig pConfig)
    {
        if (pConfig != null &&
            pConfig.getHost() != null &&
            pConfig.getHost().trim().length() != 0  &&
            connect_properties != null)
        {
            connect_properties.put("TUNNELING_PROXY_HOST", pConfig.getHost());
            connect_properties.put("TUNNELING_PROXY_PORT", Integer.toString(pConfig.getPort()));
            m_httpProxyConfig = pConfig;
            bUsingProxy = true;
        }
    }
}
