package com.bradetec.security.ssl;

import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads the SSL settings of a connection or acceptor from its property table.
 */
public class SSLUtil
{
    private SSLUtil()
    {
    }

    /**
     * The value of the property as a string. Without a property table (null) the system
     * properties are read. A missing or blank value gives the default.
     *
     * @param properties a Map (Hashtable, Properties) or null
     */
    public static String getProperty(Object properties, String name, String defaultValue)
    {
        Object value = lookup(properties, name);
        if (value == null)
        {
            return defaultValue;
        }
        String s = value.toString();
        // A value of only blanks gives the default. A value with text in it is returned untrimmed.
        return s.trim().length() == 0 ? defaultValue : s;
    }

    /**
     * The value of the property as a Boolean: a Boolean value as it is, a string "true" (any
     * case) as true and any other string as false. A missing value gives the default.
     */
    public static Boolean getBooleanProperty(Object properties, String name, Boolean defaultValue)
    {
        Object value = lookup(properties, name);
        if (value == null)
        {
            return defaultValue;
        }
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        // A blank string gives the default. "yes" or "1" gives false.
        String s = value.toString().trim();
        if (s.length() == 0)
        {
            return defaultValue;
        }
        return Boolean.valueOf(s.equalsIgnoreCase("true"));
    }

    private static Object lookup(Object properties, String name)
    {
        if (properties == null)
        {
            return System.getProperty(name);
        }
        if (properties instanceof Properties)
        {
            // get runs first so a non-string value, such as a Boolean, comes back as it is.
            // getProperty then also searches the defaults table, which get does not.
            Properties p = (Properties) properties;
            Object v = p.get(name);
            return v != null ? v : p.getProperty(name);
        }
        if (properties instanceof Map)
        {
            return ((Map) properties).get(name);
        }
        // Any other kind of table finds nothing, so every lookup gives the default.
        return null;
    }

    /**
     * Splits a list of cipher suite names (separated by commas, spaces or colons) into a Vector,
     * keeping the order. With toJSSE, names of the older toolkit are replaced by their JSSE
     * names. Null or an empty list gives null, meaning the implementation's defaults.
     */
    public static Vector getCipherSuites(String cipherSuites, boolean toJSSE)
    {
        if (cipherSuites == null || cipherSuites.trim().length() == 0)
        {
            return null;
        }
        Vector v = new Vector();
        // Tabs also separate names. Repeated separators make no empty names, so "a,,b" gives two
        // entries.
        StringTokenizer st = new StringTokenizer(cipherSuites, ", \t:");
        while (st.hasMoreTokens())
        {
            String name = st.nextToken();
            if (toJSSE)
            {
                // Names without a mapping, including ones already in JSSE form, are kept
                // unchanged.
                String jsse = CipherSuiteUtil.getJSSECipherSuiteFromRSA(name);
                if (jsse != null)
                {
                    name = jsse;
                }
            }
            v.addElement(name);
        }
        // Separators alone, such as ",:", give no tokens and so also give null.
        return v.isEmpty() ? null : v;
    }
}
