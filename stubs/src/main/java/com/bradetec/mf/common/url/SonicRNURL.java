// Stand-in for the management framework's SonicRNURL, a routing-node URL "sonicrn://Node" (outside code we do not have).
package com.bradetec.mf.common.url;

import java.text.SimpleDateFormat;

/**
 * A URL naming a routing node instead of a broker: "sonicrn://NodeName"; it resolves to the
 * acceptor URLs of the brokers of that node.
 */
public class SonicRNURL
{
    /** Time stamp format of the URL resolution trace. */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("[yy/MM/dd HH:mm:ss] ");

    private static final String SCHEME = "sonicrn://";

    private final String m_nodename;

    /** Callers check the text with isValid first; other text is refused with an IllegalArgumentException. */
    public SonicRNURL(String url)
    {
        if (!isValid(url, false))
        {
            throw new IllegalArgumentException("Not a sonicrn URL: " + url);
        }
        String rest = url.trim().substring(SCHEME.length());
        int end = rest.length();
        for (char c : new char[] { '/', '?', ',' })
        {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end)
            {
                end = i;
            }
        }
        m_nodename = rest.substring(0, end);
    }

    public String getNodename()
    {
        return m_nodename;
    }

    /**
     * True if the text is a sonicrn URL with a node name.
     *
     * @param allowList also accept a comma-separated list of such URLs
     */
    public static boolean isValid(String url, boolean allowList)
    {
        if (url == null)
        {
            return false;
        }
        String[] urls = allowList ? url.split(",") : new String[] { url };
        for (String u : urls)
        {
            String t = u.trim();
            if (!t.regionMatches(true, 0, SCHEME, 0, SCHEME.length()) || t.length() == SCHEME.length()
                || t.charAt(SCHEME.length()) == '/' || (!allowList && t.indexOf(',') >= 0))
            {
                return false;
            }
        }
        return true;
    }

    public String toString()
    {
        return SCHEME + m_nodename;
    }
}
