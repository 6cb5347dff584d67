package progress.message.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * Opens a TCP connection to a host through an HTTP proxy, with the HTTP CONNECT
 * method; the returned socket then carries the bytes to and from the host (for
 * example an SSL session layered over it).
 */
public final class TCPProxy
{
    private TCPProxy()
    {
    }

    /**
     * Connects to host:port through the proxy. The proxy is given by pConfig (its
     * host, port and credentials) or, when pConfig is null, by proxyHost:proxyPort.
     *
     * @exception IOException if the proxy cannot be reached or refuses the tunnel
     */
    public static Socket connectProxy(String host, int port, String proxyHost, int proxyPort, IHttpProxyConfig pConfig)
        throws IOException
    {
        String user = null;
        String password = null;
        if (pConfig != null) {
            // When given, pConfig replaces the host and port arguments entirely, even if its own
            // host is empty.
            proxyHost = pConfig.getHost();
            proxyPort = pConfig.getPort();
            user = pConfig.getUserName();
            password = pConfig.getUserPassword();
        }
        if (proxyHost == null || proxyHost.trim().length() == 0)
            throw new ESocketConfigException("No HTTP proxy host given");
        // A port that is zero or negative falls back to 80.
        if (proxyPort <= 0)
            proxyPort = 80;

        Socket socket = new Socket(proxyHost.trim(), proxyPort);
        try {
            // A bare IPv6 literal is bracketed so its colons are not read as the port separator.
            // Example: ::1 with 8443 gives [::1]:8443.
            String target = (host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host) + ":" + port;
            StringBuilder req = new StringBuilder();
            req.append("CONNECT ").append(target).append(" HTTP/1.1\r\n");
            req.append("Host: ").append(target).append("\r\n");
            req.append("Proxy-Connection: keep-alive\r\n");
            if (user != null && user.length() > 0) {
                // Basic credentials are user:password in ISO-8859-1, Base64 encoded. An empty
                // password still keeps the colon.
                String creds = user + ":" + (password == null ? "" : password);
                req.append("Proxy-Authorization: Basic ")
                   .append(Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.ISO_8859_1)))
                   .append("\r\n");
            }
            req.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            // Read the reply header byte by byte, so that nothing after it is consumed.
            InputStream in = socket.getInputStream();
            // Only the status code decides the result. The header fields are read just to get past
            // them to the tunnelled bytes.
            String statusLine = readLine(in);
            if (statusLine == null)
                throw new IOException("HTTP proxy " + proxyHost + ":" + proxyPort + " closed the connection");
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                // skip the header fields
            }
            int status = parseStatus(statusLine);
            // Any 2xx reply opens the tunnel. A status line that cannot be parsed gives -1 and is
            // refused.
            if (status < 200 || status > 299)
                throw new IOException("HTTP proxy " + proxyHost + ":" + proxyPort + " refused the tunnel to "
                                      + target + ": " + statusLine);
            return socket;
        }
        catch (IOException e) {
            // The proxy connection is closed on every failure, and the first error is the one
            // rethrown.
            try {
                socket.close();
            }
            catch (IOException e2) {
                // ignore
            }
            throw e;
        }
    }

    private static int parseStatus(String statusLine)
    {
        // Example: "HTTP/1.1 200 Connection established" splits into three parts, and the second
        // gives 200.
        String[] parts = statusLine.trim().split("\\s+");
        if (parts.length < 2)
            return -1;
        try {
            return Integer.parseInt(parts[1]);
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * A line ends at LF, and every CR is dropped, even one inside the line. Returns null only at
     * end of stream with nothing read, so a last line without LF is still returned.
     */
    private static String readLine(InputStream in)
        throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n')
                break;
            if (c != '\r')
                line.write(c);
        }
        if (c == -1 && line.size() == 0)
            return null;
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
