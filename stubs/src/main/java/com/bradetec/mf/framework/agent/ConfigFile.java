// Stand-in for the management framework's container boot and directory store files: reads the plain configuration file the container starts from (outside code we do not have).
package com.bradetec.mf.framework.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.AttributeList;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;

/**
 * The plain configuration file a container starts from. Format (UTF-8, line based):
 * <pre>
 * # comment
 * [container]                          container settings: name = value
 * name = Container1
 *
 * [/mq/brokers/Broker1 MQ_BROKER 100]  an element: full name (may hold spaces), type, release version
 * BROKER_NAME = Broker1                a string attribute
 * PRODUCT_INFORMATION.CONTROL_NUMBER = attribute CONTROL_NUMBER of the nested set PRODUCT_INFORMATION
 * QUEUES."SonicMQ.deadMessage".QUEUE_MAX_SIZE = int:1000    quoted names may hold dots
 * ROUTES = {}                          an empty set;  LIST = []  an empty list
 * LIST[] = text                        appends an item;  LIST[0].NAME = x  sets into item 0 (made if new)
 * </pre>
 * Values: text as is (an empty value is the empty string), or typed with a prefix:
 * int:, long:, bool:, decimal:, ref: (a Reference to the element of that name), bytes: (Base64).
 */
public final class ConfigFile
{
    private final LinkedHashMap<String, String> m_container = new LinkedHashMap<String, String>();
    private final ArrayList<Element> m_elements = new ArrayList<Element>();
    private final ArrayList<String> m_directories = new ArrayList<String>();

    public ConfigFile(File file) throws IOException
    {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
        {
            parse(r, file.getPath());
        }
    }

    /** The settings of the [container] section. */
    public Map<String, String> getContainerSettings()
    {
        return m_container;
    }

    public List<Element> getElements()
    {
        return m_elements;
    }

    /** Stores the file's directories and elements in the directory (without running triggers). */
    public void load(InMemoryDirectory directory) throws DirectoryServiceException
    {
        for (String d : m_directories)
        {
            directory.createDirectory(d);
        }
        for (Element e : m_elements)
        {
            // the file is what the container starts from: it replaces an element held under that name
            String name = e.getIdentity().getName();
            if (directory.elementExists(name))
            {
                directory.deleteElement(name, false);
            }
            directory.setElement(e.copy(), false);
        }
    }

    private void parse(BufferedReader r, String fileName) throws IOException
    {
        String line;
        int lineNo = 0;
        Element element = null;
        boolean inContainer = false;
        while ((line = r.readLine()) != null)
        {
            lineNo++;
            String l = line.trim();
            if (l.length() == 0 || l.startsWith("#"))
            {
                continue;
            }
            try
            {
                if (l.startsWith("[") && l.endsWith("]"))
                {
                    String inner = l.substring(1, l.length() - 1).trim();
                    String[] head = inner.split("\\s+");
                    element = null;
                    inContainer = false;
                    if (head.length == 1 && head[0].equals("container"))
                    {
                        inContainer = true;
                    }
                    else if (head.length >= 2 && head[0].equals("directory"))
                    {
                        m_directories.add(inner.substring("directory".length()).trim());
                    }
                    else if (head.length >= 3)
                    {
                        // the name may hold spaces: the type and version are the last two words
                        String name = inner.substring(0, inner.length() - head[head.length - 1].length()).trim();
                        name = name.substring(0, name.length() - head[head.length - 2].length()).trim();
                        element = new Element(name, head[head.length - 2], head[head.length - 1]);
                        m_elements.add(element);
                    }
                    else
                    {
                        throw new IllegalArgumentException("expected [container], [directory NAME] or [NAME TYPE VERSION]");
                    }
                    continue;
                }
                int eq = l.indexOf('=');
                if (eq < 0)
                {
                    throw new IllegalArgumentException("expected NAME = VALUE");
                }
                String key = l.substring(0, eq).trim();
                String value = l.substring(eq + 1).trim();
                if (inContainer)
                {
                    m_container.put(key, value);
                }
                else if (element != null)
                {
                    set(element.getAttributeSet(), key, value);
                }
                else
                {
                    throw new IllegalArgumentException("attribute outside an element");
                }
            }
            catch (RuntimeException e)
            {
                throw new IOException(fileName + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
    }

    /** Splits A."B.C"[2].D into A, "B.C", [2], D (list steps as Integer, appends as -1). */
    private static List<Object> path(String key)
    {
        ArrayList<Object> steps = new ArrayList<Object>();
        int i = 0;
        int n = key.length();
        while (i < n)
        {
            char c = key.charAt(i);
            if (c == '.')
            {
                i++;
            }
            else if (c == '"')
            {
                int end = key.indexOf('"', i + 1);
                if (end < 0)
                {
                    throw new IllegalArgumentException("unclosed quote in " + key);
                }
                steps.add(key.substring(i + 1, end));
                i = end + 1;
            }
            else if (c == '[')
            {
                int end = key.indexOf(']', i);
                if (end < 0)
                {
                    throw new IllegalArgumentException("unclosed [ in " + key);
                }
                String idx = key.substring(i + 1, end).trim();
                steps.add(Integer.valueOf(idx.length() == 0 ? -1 : Integer.parseInt(idx)));
                i = end + 1;
            }
            else
            {
                int end = i;
                while (end < n && key.charAt(end) != '.' && key.charAt(end) != '[')
                {
                    end++;
                }
                steps.add(key.substring(i, end).trim());
                i = end;
            }
        }
        return steps;
    }

    private static void set(AttributeSet top, String key, String text)
    {
        List<Object> steps = path(key);
        Object node = top;
        for (int s = 0; s < steps.size(); s++)
        {
            Object step = steps.get(s);
            boolean last = s == steps.size() - 1;
            Object next = s + 1 < steps.size() ? steps.get(s + 1) : null;
            if (node instanceof AttributeSet && step instanceof String)
            {
                AttributeSet set = (AttributeSet)node;
                String name = (String)step;
                if (last)
                {
                    set.setAttribute(name, value(text));
                    return;
                }
                Object child = set.getAttribute(name);
                if (child == null)
                {
                    set.setAttribute(name, next instanceof Integer ? new AttributeList() : new AttributeSet());
                    child = set.getAttribute(name);
                }
                node = child;
            }
            else if (node instanceof AttributeList && step instanceof Integer)
            {
                AttributeList list = (AttributeList)node;
                int index = ((Integer)step).intValue();
                if (last)
                {
                    if (index != -1 && index != list.getCount())
                    {
                        throw new IllegalArgumentException("list items are appended with [] or [next index]");
                    }
                    list.addItem(value(text));
                    return;
                }
                if (index == -1 || index == list.getCount())
                {
                    list.addItem(next instanceof Integer ? new AttributeList() : new AttributeSet());
                    index = list.getCount() - 1;
                }
                node = list.getItem(index);
            }
            else
            {
                throw new IllegalArgumentException("\"" + key + "\" does not fit the attributes already given");
            }
        }
    }

    private static Object value(String text)
    {
        if (text.equals("{}"))
        {
            return new AttributeSet();
        }
        if (text.equals("[]"))
        {
            return new AttributeList();
        }
        int colon = text.indexOf(':');
        String prefix = colon > 0 ? text.substring(0, colon) : "";
        String rest = colon > 0 ? text.substring(colon + 1).trim() : text;
        switch (prefix)
        {
            case "int":
                return Integer.valueOf(rest);
            case "long":
                return Long.valueOf(rest);
            case "bool":
                return Boolean.valueOf(rest);
            case "decimal":
                return new BigDecimal(rest);
            case "ref":
                return new Reference(rest);
            case "bytes":
                return Base64.getDecoder().decode(rest);
            case "string":
                return rest;
            default:
                return text;
        }
    }
}
