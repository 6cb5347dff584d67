package progress.message.net.ssl.jsafe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Key and certificate file helpers of the jsafe provider.
 */
public final class jsafeKeyStore
{
    private jsafeKeyStore()
    {
    }

    /**
     * Reads a PEM encoded object (the base64 text between its "-----BEGIN ...-----"
     * and "-----END ...-----" lines) and returns its DER bytes.
     *
     * @exception IOException if the data is not PEM encoded
     */
    public static byte[] doReadPEM(InputStream in)
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Reads the stream to its end. The caller still owns the stream and closes it.
        while ((n = in.read(buf)) >= 0)
            bytes.write(buf, 0, n);
        // ISO-8859-1 maps every byte to one char, so any input decodes without error and indexes
        // equal byte offsets.
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        int begin = text.indexOf("-----BEGIN ");
        if (begin < 0)
            throw new IOException("No PEM header");
        // The body starts after the line break that ends the BEGIN line. A header with no newline
        // is rejected.
        int bodyStart = text.indexOf('\n', begin);
        // Only the first object is read, and text after its END line is ignored.
        int end = text.indexOf("-----END ", begin);
        if (bodyStart < 0 || end < 0 || end < bodyStart)
            throw new IOException("Incomplete PEM data");
        StringBuilder body = new StringBuilder();
        for (String line : text.substring(bodyStart + 1, end).split("\r?\n")) {
            line = line.trim();
            if (line.length() == 0 || line.indexOf(':') >= 0)
                continue; // blank lines and PEM header fields
            body.append(line);
        }
        try {
            // An empty body decodes to an empty array, not an error.
            return Base64.getDecoder().decode(body.toString());
        }
        catch (IllegalArgumentException e) {
            // Decoder errors become IOException, the one exception this method throws.
            throw new IOException("Invalid PEM data: " + e.getMessage());
        }
    }
}
