// Stand-in for the management console's QueryConverter (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mx.config.IConfigServer;

/**
 * A reference converter whose choices are the configurations of one config type found on the
 * config server (shown by folder when the type's elements are a folder's descriptor), and
 * "<None>".
 */
public class QueryConverter extends ReferenceToStringConverter
{
    private final IConfigServer m_server;
    private final String m_type;
    private final String m_descriptor;

    public QueryConverter(IConfigServer server, String type)
    {
        this(server, type, null);
    }

    public QueryConverter(IConfigServer server, String type, String descriptor)
    {
        super(server, descriptor);
        m_server = server;
        m_type = type;
        m_descriptor = descriptor;
    }

    public String[] getViewStringValues()
    {
        List values = new ArrayList();
        try
        {
            List names = new ArrayList(m_server.listConfigElements(new Query().setFrom(new FromElementType(m_type))));
            Collections.sort(names);
            String suffix = "/" + m_descriptor;
            for (Iterator it = names.iterator(); it.hasNext();)
            {
                String name = (String)it.next();
                values.add(m_descriptor != null && name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name);
            }
        }
        catch (Exception ex)
        {
            Helper.logErrorMessage("Cannot list the " + m_type + " configurations: " + ex);
        }
        values.add(0, NONE);
        return (String[])values.toArray(new String[values.size()]);
    }
}
