package progress.message.broker;

import java.net.MalformedURLException;
import java.net.URL;

import progress.message.msg.IMgram;
import progress.message.util.DraDestUtil;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.SearchResults;
import progress.message.zclient.Subject;

/**
 * Routing of messages to HTTP(S) URL destinations (HTTP direct outbound).
 * A URL destination is delivered through a routing node whose route is not a
 * broker route and whose connection URL is an HTTP(S) URL; such nodes are
 * entered in the broker's subject space under the subject form of their URL,
 * so the node of a URL is found by a subject lookup. A message may name its
 * URL in the X-HTTP-DestinationURL property instead of its destination.
 */
public final class MgramURLHelper
{
    /** the property that overrides the URL a message is sent to */
    public static final String HTTP_DESTINATION_URL_PROPERTY = "X-HTTP-DestinationURL";

    private MgramURLHelper()
    {
    }

    /**
     * @return the name of the routing node whose URL the given URL falls
     *         under, or null if there is none
     */
    public static String routingNodeReverseLookup(String url)
    {
        // A value that is not HTTP(S) returns null before any lookup is made.
        if (!DraDestUtil.isHttpOrHttps(url))
        {
            return null;
        }
        String subject = DraDestUtil.httpUrlToRoutingSubject(url, false);
        if (subject == null)
        {
            return null;
        }
        AgentSubjectSpace space = AgentRegistrar.getAgentRegistrar().getSubjectSpace();
        if (space == null)
        {
            return null;
        }
        try
        {
            SearchResults results = new SearchResults();
            // Only a routing node found in the subject space counts. Any other kind of result
            // gives null.
            space.get(new Subject(subject), results);
            Object found = results.getRoutingNodeFound();
            if (found instanceof RoutingConnectionInfo)
            {
                return ((RoutingConnectionInfo) found).getRoutingNodeName();
            }
        }
        catch (RuntimeException e)
        {
            // a URL that gives no valid subject has no routing node
        }
        return null;
    }

    /**
     * @return true if the routing node is configured with a route to HTTP(S)
     *         URLs (not a broker route)
     */
    public static boolean isValidRemoteHttpNode(String remoteNode)
    {
        if (remoteNode == null)
        {
            return false;
        }
        RoutingConnectionInfo r = getRouting(remoteNode);
        // The route must be of a non-broker type and must have an HTTP(S) first URL.
        return r != null
            && r.getRouteType() != RoutingConnectionInfo.ROUTE_TYPE_SONIC
            && getFirstURL(r) != null;
    }

    /**
     * @return true unless the subject is a URL destination and the node is not
     *         a routing node to HTTP(S) URLs
     */
    public static boolean isValidNodeForURLDestination(ISubject subject, String remoteNode)
    {
        if (!DraDestUtil.isSubjectURL(subject))
        {
            // A destination that is not a URL may go to any node, null included.
            return true;
        }
        return isValidRemoteHttpNode(remoteNode);
    }

    /** @return the (first) URL configured for the HTTP routing node, or null */
    public static String getHttpNodeURL(String remoteNode)
    {
        RoutingConnectionInfo r = getRouting(remoteNode);
        return (r == null) ? null : getFirstURL(r);
    }

    /**
     * @return the routing node that serves the override URL, or the given
     *         node when no node is found for it
     */
    public static String getEffectiveRNN(String remoteNode, String httpOverrideDestination)
    {
        // A node found for the override URL takes the place of the given node.
        String rnn = routingNodeReverseLookup(httpOverrideDestination);
        return (rnn != null) ? rnn : remoteNode;
    }

    /** @return the message's X-HTTP-DestinationURL property, or null */
    public static String getHttpOverrideDestination(IMgram m)
    {
        ISidebandData sd = m.getSidebandData();
        if (sd == null)
        {
            return null;
        }
        Object value = sd.getProperty(HTTP_DESTINATION_URL_PROPERTY);
        // A property value that is not a String is treated as absent.
        return (value instanceof String) ? (String) value : null;
    }

    /**
     * @return the security subject of the URL on the routing node
     * @throws MalformedURLException if the URL is not a valid HTTP(S) URL
     */
    public static ISubject getHttpOverrideSubject(String destinationURL, String remoteNodeName)
        throws MalformedURLException
    {
        // The URL object is built only so that malformed syntax throws MalformedURLException, and
        // it is then thrown away.
        new URL(destinationURL);
        String subject = DraDestUtil.resourceToSecSubject("URL", remoteNodeName + "::" + destinationURL);
        if (subject == null)
        {
            throw new MalformedURLException(destinationURL);
        }
        return new Subject(subject);
    }

    /**
     * @return the URL the message goes to: its X-HTTP-DestinationURL property,
     *         else its destination when that is a URL, else null
     */
    public static String getEffectiveURLDestination(IMgram m)
    {
        // The override property takes precedence over a URL destination.
        String url = getHttpOverrideDestination(m);
        if (url != null)
        {
            return url;
        }
        if (m.hasSubject() && DraDestUtil.isSubjectURL(m.getSubject()))
        {
            return m.getSubject().getJMSName();
        }
        return null;
    }

    private static RoutingConnectionInfo getRouting(String remoteNode)
    {
        RoutingConfiguration config = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
        return (config == null) ? null : config.getRoutingConnection(remoteNode);
    }

    private static String getFirstURL(RoutingConnectionInfo r)
    {
        String[] urls = r.getArrayOfURLs();
        // Only the first configured URL is looked at. If it is not HTTP(S), null is returned even
        // when later URLs are.
        if (urls == null || urls.length == 0 || !DraDestUtil.isHttpOrHttps(urls[0]))
        {
            return null;
        }
        return urls[0];
    }
}
