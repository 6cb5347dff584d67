package com.bradetec.blackbird.http.impl;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Parsing and formatting helpers for HTTP messages.
 */
public final class HTTPParseUtil
{
    /**
     * Size of a written chunk header, CRLF included: 8 hexadecimal digits (left
     * padded with '0') and CRLF.
     */
    public static final int MAX_HTTP_CHUNK_HEADER_SIZE = 10;

    /**
     * Shared array handed out as is, so callers must not change it.
     */
    private static final byte[] HEX0 = { (byte) '0' };
    /**
     * Chunk size 0 with its CRLF, then the CRLF of the empty trailer.
     */
    private static final byte[] LAST_CHUNK = { (byte) '0', (byte) '\r', (byte) '\n', (byte) '\r', (byte) '\n' };

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own.
     */
    private static final ThreadLocal DATE_FORMAT = new ThreadLocal()
    {
        protected Object initialValue()
        {
            // English day and month names whatever the default locale; the zone is set to GMT to
            // match the literal suffix.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format;
        }
    };

    private HTTPParseUtil()
    {
    }

    /**
     * The bytes of the string in US-ASCII.
     */
    public static byte[] getAsciiBytes(String s)
    {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The padding digit of chunk headers.
     */
    public static byte[] getHEX0()
    {
        return HEX0;
    }

    /**
     * The last chunk (size 0) with an empty trailer.
     */
    public static byte[] getLastChunkHeaderBytes()
    {
        // Copied so a caller may change the array without affecting later calls.
        return LAST_CHUNK.clone();
    }

    /**
     * Formats a time as an HTTP date (RFC 1123) into the buffer (which is cleared
     * first) and returns it.
     */
    public static String formatDate(long time, StringBuffer buffer)
    {
        // Whatever the buffer held before is lost.
        buffer.setLength(0);
        buffer.append(((SimpleDateFormat) DATE_FORMAT.get()).format(new Date(time)));
        return buffer.toString();
    }

    /**
     * Parses header parameters "name=value" separated by commas (or semicolons) into
     * properties; a parameter without '=' gets an empty value.
     */
    public static Properties parseHeaderParams(String header)
    {
        Properties props = new Properties();
        if (header == null)
        {
            return props;
        }
        // Commas and semicolons both separate, so "a=1; b=2, c" gives a=1, b=2 and c with an empty
        // value.
        StringTokenizer tokens = new StringTokenizer(header, ",;");
        while (tokens.hasMoreTokens())
        {
            String token = tokens.nextToken().trim();
            if (token.length() == 0)
            {
                continue;
            }
            int eq = token.indexOf('=');
            if (eq < 0)
            {
                props.setProperty(token, "");
            }
            else
            {
                String value = token.substring(eq + 1).trim();
                // Surrounding quotes are removed, e.g. realm="x" gives x; the length check leaves
                // a lone '"' as it is.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                {
                    value = value.substring(1, value.length() - 1);
                }
                // A repeated name keeps its last value.
                props.setProperty(token.substring(0, eq).trim(), value);
            }
        }
        return props;
    }
}
