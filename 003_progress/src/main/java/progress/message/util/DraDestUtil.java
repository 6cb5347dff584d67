package progress.message.util;

import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * Naming rules of destinations on other routing nodes (dynamic routing) and of HTTP(S) URL
 * destinations, as the broker checks access to them.
 * <p>
 * A destination on a remote node is checked under the security subject
 * "$RNN." + node + "." + the destination's subject, where the node is one level (its dots turned
 * into '$', which node names cannot contain). A URL destination is checked under
 * "$RNN." + node + "." + the URL's subject form: the scheme, then the rest of the URL with its
 * dots turned into '$' and its slashes into level separators; e.g. http://www.x.com/a/b on
 * node N is "$RNN.N.http.www$x$com.a.b".
 * <p>
 * ACL resources name these as "node::name" (a node of "#" meaning any node) for topics, queues
 * and URLs; a URL resource "#" (with no node) means every URL, which stands for the two subjects
 * SUBJECT_RNN_ALL_HTTP_ALL and SUBJECT_RNN_ALL_HTTPS_ALL.
 */
public final class DraDestUtil
{
    /** the routing node of URL destinations that name no node */
    public static final String SONIC_HTTP = SessionConfig.SONIC_HTTP;

    private static final String RNN_PREFIX = "$RNN.";
    private static final String QUEUE_PREFIX = "$Q.";
    private static final String ROUTING_SEPARATOR = "::";
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private static final String ANY_NODE = "*";

    /** every HTTP URL on every node */
    public static final String SUBJECT_RNN_ALL_HTTP_ALL = RNN_PREFIX + ANY_NODE + "." + HTTP + ".#";

    /** every HTTPS URL on every node */
    public static final String SUBJECT_RNN_ALL_HTTPS_ALL = RNN_PREFIX + ANY_NODE + "." + HTTPS + ".#";

    /**
     * The security subject of the URL resource "#" (every URL); an ACL on it is kept as ACLs on
     * SUBJECT_RNN_ALL_HTTP_ALL and SUBJECT_RNN_ALL_HTTPS_ALL.
     */
    public static final String SUBJECT_SONIC_URL_ALL = RNN_PREFIX + ANY_NODE + ".URL.#";

    private DraDestUtil()
    {
    }

    /**
     * @return true if the name is an HTTP or HTTPS URL
     */
    public static boolean isHttpOrHttps(String name)
    {
        // Matches case-insensitively, over the scheme plus "://" (7 bytes for http, 8 for https).
        return name != null
               && (name.regionMatches(true, 0, HTTP + "://", 0, HTTP.length() + 3)
                   || name.regionMatches(true, 0, HTTPS + "://", 0, HTTPS.length() + 3));
    }

    /**
     * @return true if the subject is a URL destination
     */
    public static boolean isSubjectURL(ISubject subject)
    {
        // A multi-subject is never a URL destination.
        return subject != null && !subject.isMultiSubject() && isHttpOrHttps(subject.getJMSName());
    }

    /**
     * @return the security subject of the subject (a destination or a URL) on the remote node
     */
    public static ISubject getRemoteSubject(ISubject subject, String remoteNode)
    {
        String destination = isSubjectURL(subject) ? urlToSubject(subject.getJMSName())
                                                   : subject.getSubjectString();
        // The node "N.1" becomes the single level "N$1", e.g. "$RNN.N$1.prices".
        return new Subject(RNN_PREFIX + nodeLevel(remoteNode) + "." + destination);
    }

    /**
     * The subject under which a routing node that forwards to HTTP(S) URLs is found from a URL
     * destination.
     * @param connectionURLs the node's URLs (comma separated); the first one is used
     * @param wildcard true to match every URL below the node's URL too
     * @return the subject, or null if the first URL is not an HTTP(S) URL
     */
    public static String httpUrlToRoutingSubject(String connectionURLs, boolean wildcard)
    {
        if (connectionURLs == null)
            return null;
        String url = connectionURLs;
        int comma = url.indexOf(',');
        if (comma >= 0)
            url = url.substring(0, comma);
        url = url.trim();
        if (!isHttpOrHttps(url))
            return null;
        String subject = urlToSubject(url);
        return wildcard ? subject + ".#" : subject;
    }

    /**
     * @param resourceType "topic", "queue", "node" or "URL"
     * @param resourceName the ACL resource name, "node::name" for a destination on another node
     * @return the security subject of the ACL resource, or null if the name is not valid for the
     *         type
     */
    public static String resourceToSecSubject(String resourceType, String resourceName)
    {
        if (resourceName == null || resourceName.length() == 0)
            return null;
        // A node resource is its own subject, unchanged.
        if (resourceType.equalsIgnoreCase("node"))
            return resourceName;

        boolean isURL = resourceType.equalsIgnoreCase("URL");
        int sep = resourceName.indexOf(ROUTING_SEPARATOR);
        // a "::" inside a bracketed IPv6 host of a URL is not the node separator
        if (sep >= 0 && isHttpOrHttps(resourceName))
            sep = -1;
        String node = (sep >= 0) ? resourceName.substring(0, sep) : null;
        String name = (sep >= 0) ? resourceName.substring(sep + ROUTING_SEPARATOR.length()) : resourceName;
        // "::x" and "N::" are not valid; a name without "::" is not checked here.
        if (node != null && (node.length() == 0 || name.length() == 0))
            return null;

        if (isURL)
        {
            // "#" with no node is every URL on every node; "N::#" gives "$RNN.N.#".
            if (name.equals("#"))
                return (node == null) ? SUBJECT_SONIC_URL_ALL
                                      : RNN_PREFIX + nodeLevel(node) + ".#";
            if (!isHttpOrHttps(name))
                return null;
            return RNN_PREFIX + (node == null ? ANY_NODE : nodeLevel(node)) + "." + urlToSubject(name);
        }

        String subject;
        if (resourceType.equalsIgnoreCase("queue"))
            subject = QueueUtil.queueNameToSecSubject(name);
        else if (resourceType.equalsIgnoreCase("topic"))
            subject = name;
        else
            return null;
        // "N::a.b" as a topic gives "$RNN.N.a.b"; with no node the subject stands alone.
        return (node == null) ? subject : RNN_PREFIX + nodeLevel(node) + "." + subject;
    }

    /**
     * A node is one level of a security subject; "#" (any node) becomes "*".
     */
    private static String nodeLevel(String node)
    {
        // "a.b" becomes "a$b", so the node stays one level.
        return node.equals("#") ? ANY_NODE : node.replace('.', '$');
    }

    /**
     * The subject form of a URL: the scheme, then the rest with dots turned into '$' and slashes
     * into level separators (a trailing slash dropped).
     */
    private static String urlToSubject(String url)
    {
        int schemeEnd = url.indexOf("://");
        // The url must contain "://", as every caller checks with isHttpOrHttps first; the scheme
        // is lowercased so "HTTP" and "http" give the same subject.
        String scheme = url.substring(0, schemeEnd).toLowerCase();
        String rest = url.substring(schemeEnd + 3);
        while (rest.endsWith("/"))
            rest = rest.substring(0, rest.length() - 1);
        return scheme + "." + rest.replace('.', '$').replace('/', '.');
    }
}
