/*
 * Holds the settings for one service URL path. The path is split into segments for prefix matching
 * against request paths. Values come from a Properties table or from the child elements of a DOM
 * element, depending on the constructor used. The typed getters read each value as a string and
 * convert it, falling back to a default when the key is absent or cannot be parsed. The instance,
 * factory instance and content mappings are stored here for callers and stay null until set.
 */
package com.bradetec.net.http;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Container of the configuration information for a service URL.
 */
public class HttpConfigInfo
{
    private String m_name = null;
    private String[] m_names = null;
    private Element m_parent = null;
    private Object m_instance = null;
    private Hashtable m_contentMaps = null;

    private Object m_factoryInstance = null;
    private Properties m_properties = null;


    public HttpConfigInfo(String name, Properties properties)
    {
        m_name = name;
        m_properties = properties;
		indexUrl();
    }


    public HttpConfigInfo(String name, Element parent)
    {
        m_name = name;
        m_parent = parent;
		indexUrl();
    }


    /**
     * Splits on both '/' and '\', and StringTokenizer skips empty segments. For example,
     * "/svc//queue/" gives {"svc","queue"}. With a null name, m_names stays null.
     */
    private void indexUrl()
    {
        if (m_name == null)
            return;

	    StringTokenizer st = new StringTokenizer(m_name, "/\\");
        int count = st.countTokens();
        m_names = new String[count];
        for (int i = 0; i < count; i++)
            m_names[i] = st.nextToken();
    }


    /**
     * Re-indexing is needed so that later matching uses the new segments rather than the old ones.
     */
    void resetUrl(String newURL)
    {
		m_name = newURL;
		indexUrl();
    }


    /**
     * Boolean.valueOf yields true only for "true" in any case, so a present value such as "yes"
     * gives false, not defVal.
     */
    public boolean getBooleanElement(String key, boolean defVal)
    {
        Boolean val = getBooleanElement(key, new Boolean(defVal));
        if (val != null)
            return val.booleanValue();

        return(defVal);
    }


    public Boolean getBooleanElement(String key)
    {
        return(getBooleanElement(key, null));
    }


    public Boolean getBooleanElement(String key, Boolean defVal)
    {
        String val = getStringValue(key);
        if (val == null)
	        return defVal;

        return Boolean.valueOf(val);
    }


    public int getIntElement(String key)
    {
        return(getIntElement(key, -1));
    }


    /**
     * A value that fails to parse, such as "12a", returns defVal rather than throwing. The
     * one-argument form uses -1 as its default.
     */
    public int getIntElement(String key, int defVal)
    {
        String val = getStringValue(key);
        if (val != null)
        {
            try {
	            return Integer.parseInt(val);
            }
            catch(Exception e) { return(defVal); }
        }        

        return(defVal);
    }


    public long getLongElement(String key)
    {
        return(getLongElement(key, -1));
    }


    public long getLongElement(String key, long defVal)
    {
        String val = getStringValue(key);
        if (val != null)
        {
            try {
                return Long.parseLong(val);
            }
            catch(Exception e) { return(defVal); }
        }        

        return(defVal);
    }


    public String getStringElement(String key)
    {
        return(getStringElement(key, null));
    }


    public String getStringElement(String key, String defVal)
    {
        String val = getStringValue(key);
        if (val == null)
	        val = defVal;
        return val;
    }


    public String getName()
    {
        return m_name;
    }


    public Object getInstance()
    {
        return m_instance;
    }


    public void setInstance(Object instance)
    {
        m_instance = instance;
    }


    @Override
    public String toString()
    {
        return m_name;
    }


    private Element findElement(Element parent, String name)
    {
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE &&
                node.getNodeName().equalsIgnoreCase(name))
                return (Element)node;
        }
        return null;
    }


    /**
     * Each constructor sets only one of m_parent and m_properties, and the element form is checked
     * first. For XML, the first child element whose name matches the key (ignoring case) is used.
     * Its value counts only if its first child is a text node; an empty element or one starting
     * with a comment or a nested element prints a message and returns null.
     */
    private String getStringValue(String key)
    {
        if (m_parent == null)
	    {
	        if (m_properties != null)
		        return (String)m_properties.get(key);
	    }
	    else
	    {
	        Element elem = findElement(m_parent, key);
	        if (elem != null)
	        {
	            Node node = elem.getFirstChild();
		        if (node != null && node.getNodeType() == Node.TEXT_NODE)
		            return node.getNodeValue();

		        System.out.println("Failed to get value for XML " + 
                    "element " + key);
	        }
	    }
	    return null;
    }


    /**
     * Returns the number of configured segments when each one matches the same position in names,
     * otherwise 0. A segment can also match the part of the input segment before its first ':'.
     * For example, {"svc","queue"} against {"svc","queue:orders","x"} gives 2. A colon at index 0
     * is not stripped, because the check needs index > 0.
     */
    protected int checkBestMatch(String [] names)
    {
        if (m_names.length > names.length)
            return 0;

     // look if match by url string token or, for name:something match
     // only name part
        int numElementsToMatch = m_names.length;
        for (int i = 0; i < numElementsToMatch ; i++) 
	{
            if (!m_names[i].equalsIgnoreCase(names[i]))
            {
                String inputName = names[i];
                int index;
                if ((index = inputName.indexOf(":")) > 0)
                    inputName = inputName.substring(0, index);

                if (!m_names[i].equalsIgnoreCase(inputName))
                    return 0;
            }
        }

        return numElementsToMatch;
    }


    public Hashtable getContentMappings()
    {
        return m_contentMaps;
    }



    public void setContentMappings(Hashtable maps)
    {
        m_contentMaps = maps;
    }



    public Object getFactoryInstance()
    {
        return m_factoryInstance;
    }


    public void setFactoryInstance(Object instance)
    {
        m_factoryInstance = instance;
    }


    public int getUrlLength()
	{
	    return m_names.length;
	}

	public boolean isBestMatch(String urlPath)
	{
		StringTokenizer st = new StringTokenizer(urlPath, "/\\");
		int count = st.countTokens();
	
		// logic for perfect match
		if( this.getUrlLength() == count)
			return true;
		
		return false;
	}
}
