// Stand-in for the management framework's URL handler of "sonicrn://" routing-node URLs (outside code we do not have).
package com.bradetec.mf.common.url.sonicrn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mf.common.url.SonicRNURL;

/**
 * Resolves "sonicrn://Node": the content of such a URL is the comma-separated list of the
 * default (primary) acceptor URLs of the brokers of routing node Node, found in this process's
 * directory. A broker's node is its cluster's ROUTING_NODE_NAME when it is in a cluster, else its
 * BROKER_ROUTING_PARAMETERS.ROUTING_NODE_NAME; a backup broker belongs to its primary's node.
 * A broker without a primary acceptor gives the URLs of all its acceptors. Installed by
 * {@link #install()} (through the java.protocol.handler.pkgs property).
 */
public class Handler extends URLStreamHandler
{
    private static final String PACKAGES = "java.protocol.handler.pkgs";
    private static final String PREFIX = "com.bradetec.mf.common.url";

    /** Lets new URL("sonicrn://...") find this handler. */
    public static synchronized void install()
    {
        String packages = System.getProperty(PACKAGES);
        if (packages == null || packages.length() == 0)
        {
            System.setProperty(PACKAGES, PREFIX);
        }
        else if (!("|" + packages + "|").contains("|" + PREFIX + "|"))
        {
            System.setProperty(PACKAGES, packages + "|" + PREFIX);
        }
    }

    protected URLConnection openConnection(URL url) throws IOException
    {
        if (!SonicRNURL.isValid(url.toExternalForm(), false))
        {
            throw new MalformedURLException("Not a sonicrn URL: " + url);
        }
        final String nodeName = new SonicRNURL(url.toExternalForm()).getNodename();
        return new URLConnection(url)
        {
            public void connect()
            {
                connected = true;
            }

            public Object getContent()
            {
                return resolve(InMemoryDirectory.getDirectory(), nodeName);
            }

            public InputStream getInputStream()
            {
                return new ByteArrayInputStream(resolve(InMemoryDirectory.getDirectory(), nodeName).getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    /** The acceptor URLs of the brokers of the node, comma separated. */
    static String resolve(InMemoryDirectory directory, String nodeName)
    {
        List<String> urls = new ArrayList<String>();
        for (Element broker : directory.getElements(new Query(), false))
        {
            String type = broker.getIdentity().getType();
            if ((type.equals("MQ_BROKER") || type.equals("MQ_BACKUPBROKER")) && nodeName.equals(nodeOf(directory, broker)))
            {
                for (String u : acceptorUrls(directory, broker))
                {
                    if (!urls.contains(u))
                    {
                        urls.add(u);
                    }
                }
            }
        }
        return String.join(",", urls);
    }

    private static Element referenced(InMemoryDirectory directory, IAttributeSet set, String name)
    {
        Object ref = set == null ? null : set.getAttribute(name);
        return ref instanceof Reference ? directory.getElement(((Reference)ref).getElementName(), false) : null;
    }

    private static String nodeOf(InMemoryDirectory directory, Element brokerArg)
    {
        Element broker = brokerArg;
        IAttributeSet refs = (IAttributeSet)broker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
        if (broker.getIdentity().getType().equals("MQ_BACKUPBROKER"))
        {
            broker = referenced(directory, refs, "PRIMARY_CONFIG_ELEMENT_REF");
            if (broker == null)
            {
                return null;
            }
            refs = (IAttributeSet)broker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
        }
        Element cluster = referenced(directory, refs, "CLUSTER_CONFIG_ELEMENT_REF");
        if (cluster != null)
        {
            return (String)cluster.getAttributes().getAttribute("ROUTING_NODE_NAME");
        }
        IAttributeSet routing = (IAttributeSet)broker.getAttributes().getAttribute("BROKER_ROUTING_PARAMETERS");
        return routing == null ? null : (String)routing.getAttribute("ROUTING_NODE_NAME");
    }

    private static List<String> acceptorUrls(InMemoryDirectory directory, Element broker)
    {
        List<String> urls = new ArrayList<String>();
        IAttributeSet refs = (IAttributeSet)broker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
        Element acceptors = referenced(directory, refs, "ACCEPTOR_CONFIG_ELEMENT_REF");
        if (acceptors == null)
        {
            return urls;
        }
        Element primary = referenced(directory, (IAttributeSet)acceptors.getAttributes().getAttribute("DEFAULT_ACCEPTORS"),
                                     "PRIMARY_ACCEPTOR_REF");
        if (primary != null && primary.getAttributes().getAttribute("ACCEPTOR_URL") != null)
        {
            urls.add((String)primary.getAttributes().getAttribute("ACCEPTOR_URL"));
            return urls;
        }
        IAttributeSet all = (IAttributeSet)acceptors.getAttributes().getAttribute("ACCEPTORS");
        if (all != null)
        {
            for (Object name : all.getAttributes().keySet())
            {
                Element acceptor = referenced(directory, all, (String)name);
                if (acceptor != null && acceptor.getAttributes().getAttribute("ACCEPTOR_URL") != null)
                {
                    urls.add((String)acceptor.getAttributes().getAttribute("ACCEPTOR_URL"));
                }
            }
        }
        return urls;
    }
}
