// Stand-in for the management console's ResourceManager (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The console's texts and icons. There are no resource bundles here, so a text is made from its
 * key: the last meaningful part of a dotted key, with underscores and camel case turned into
 * words ("config.CLUSTER_NAME.label" gives "Cluster Name", "dialog.ok" gives "OK").
 */
public final class ResourceManager
{
    private static final String[] SUFFIXES = { "label", "heading", "title", "text", "name", "tooltip", "column", "mnemonic" };

    private ResourceManager()
    {
    }

    public static String getString(Class owner, String key)
    {
        return textFor(key);
    }

    /** The parts are joined with '.' into one key. */
    public static String getString(Class owner, Object[] keyParts)
    {
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < keyParts.length; i++)
        {
            if (i > 0)
            {
                key.append('.');
            }
            key.append(keyParts[i]);
        }
        return textFor(key.toString());
    }

    static String textFor(String key)
    {
        if (key == null)
        {
            return "";
        }
        if (key.equals("dialog.ok"))
        {
            return "OK";
        }
        String[] parts = key.split("\\.");
        int last = parts.length - 1;
        while (last > 0 && isSuffix(parts[last]))
        {
            last--;
        }
        return humanize(parts[last]);
    }

    private static boolean isSuffix(String part)
    {
        for (int i = 0; i < SUFFIXES.length; i++)
        {
            if (SUFFIXES[i].equalsIgnoreCase(part))
            {
                return true;
            }
        }
        return false;
    }

    static String humanize(String word)
    {
        StringBuffer out = new StringBuffer();
        boolean upperWord = word.equals(word.toUpperCase(Locale.ENGLISH));
        char prev = ' ';
        for (int i = 0; i < word.length(); i++)
        {
            char c = word.charAt(i);
            if (c == '_' || c == '-')
            {
                out.append(' ');
                prev = ' ';
                continue;
            }
            boolean startWord = prev == ' ';
            if (!upperWord && Character.isUpperCase(c) && Character.isLowerCase(prev))
            {
                out.append(' ');
                startWord = true;
            }
            if (startWord)
            {
                out.append(Character.toUpperCase(c));
            }
            else
            {
                out.append(upperWord ? Character.toLowerCase(c) : c);
            }
            prev = c;
        }
        return out.toString().trim();
    }

    public static Icon getIcon(Class owner, String key)
    {
        return findIcon(owner, key);
    }

    public static Icon getTypeIcon(Class owner, String typeName)
    {
        return findIcon(owner, typeName);
    }

    public static Icon getApplicationIcon(Class owner, String key, int size)
    {
        Icon icon = findIcon(owner, key);
        return icon != null ? icon : new SquareIcon(size);
    }

    private static Icon findIcon(Class owner, String key)
    {
        if (owner != null && key != null)
        {
            java.net.URL url = owner.getResource(key);
            if (url != null)
            {
                return new ImageIcon(url);
            }
        }
        return null;
    }

    /** A plain square, for where an application icon is wanted and none is found. */
    static class SquareIcon implements Icon
    {
        private final int m_size;

        SquareIcon(int size)
        {
            m_size = size <= 0 ? 16 : size;
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.setColor(Color.GRAY);
            g.drawRect(x, y, m_size - 1, m_size - 1);
        }

        public int getIconWidth()
        {
            return m_size;
        }

        public int getIconHeight()
        {
            return m_size;
        }
    }
}
