package com.bradetec.ws.rm.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.message.addressing.util.AddressingUtils;
import org.apache.axis.types.URI;

import progress.message.msg.IMgram;

/**
 * Binds JMS destinations to WS-Addressing endpoints that the broker generates itself. A JMS
 * message sent out over SOAP gets From, ReplyTo and FaultTo addresses of the form
 * <pre>  acceptorURL/wsa-bound/KIND/BROKERID/ENCODED-DESTINATION</pre>
 * (KIND is from, replyto or faultto); a later HTTP request to such an address is delivered back
 * to the destination, on the broker that generated it.
 * <p>
 * Destinations are written in the broker's reply-to form: "$Q." and the queue name for a queue,
 * the topic name for a topic.
 */
public class AddressBinder
{
    /**
     * parse looks for this marker anywhere in a path, so the acceptor's own path may come before
     * it.
     */
    private static final String PATH_PREFIX = "/wsa-bound/";

    private static final String KIND_FROM = "from";

    private static final String KIND_REPLY_TO = "replyto";

    private static final String KIND_FAULT_TO = "faultto";

    /**
     * Any string starting with this prefix is read back as a queue. Every other string is read as
     * a topic.
     */
    private static final String QUEUE_PREFIX = "$Q.";

    /**
     * A message property that, when set, replaces the reply-to destination as the fault
     * destination.
     */
    private static final String FAULT_DESTINATION_PROPERTY = "X-WS-SequenceFaultDestination";

    private AddressBinder()
    {
    }

    /**
     * @return an endpoint with the anonymous address
     */
    public static EndpointReference bindAnonymous() throws URI.MalformedURIException
    {
        return new EndpointReference(AddressingUtils.getAnonymousRoleURI());
    }

    public static EndpointReference bindFrom(String acceptor, Destination dest) throws Exception
    {
        return bind(KIND_FROM, acceptor, dest);
    }

    public static EndpointReference bindReplyTo(String acceptor, Destination dest) throws Exception
    {
        return bind(KIND_REPLY_TO, acceptor, dest);
    }

    public static EndpointReference bindFaultsTo(String acceptor, Destination dest) throws Exception
    {
        return bind(KIND_FAULT_TO, acceptor, dest);
    }

    /**
     * The generated endpoint of the kind for the destination, reached through the acceptor's URL.
     * Without an acceptor or a destination the endpoint is anonymous.
     */
    private static EndpointReference bind(String kind, String acceptor, Destination dest) throws Exception
    {
        String destStr = destinationToInternalStr(dest);
        // A blank acceptor, or a destination that is neither queue nor topic or whose name cannot
        // be read, gives an anonymous endpoint.
        if (acceptor == null || acceptor.trim().length() == 0 || destStr == null)
        {
            return bindAnonymous();
        }
        String base = acceptor.trim();
        while (base.endsWith("/"))
        {
            base = base.substring(0, base.length() - 1);
        }
        String address = base + PATH_PREFIX + kind + "/" + RMManager.getBrokerIDAsString() + "/" + encode(destStr);
        return new EndpointReference(new Address(address));
    }

    /**
     * @return true if the path is one of a generated From, ReplyTo or FaultTo address
     */
    public static boolean isInternallyGeneratedWSAAddress(String path)
    {
        return parse(path) != null;
    }

    public static boolean isInternallyGeneratedWSAFrom(String path)
    {
        String[] parts = parse(path);
        // A non-null result from parse always holds one of the three kinds.
        return parts != null && parts[0].equals(KIND_FROM);
    }

    /**
     * A generated FaultTo counts as a reply address too: both bring answers back to the sender's
     * reply destination.
     */
    public static boolean isInternallyGeneratedWSAReplyTo(String path)
    {
        String[] parts = parse(path);
        return parts != null && (parts[0].equals(KIND_REPLY_TO) || parts[0].equals(KIND_FAULT_TO));
    }

    /**
     * @return the destination bound in a generated address, or null if the path is not one
     */
    public static Destination getWSADestination(String path)
    {
        String[] parts = parse(path);
        if (parts == null)
        {
            return null;
        }
        // parse has already decoded this part.
        return internalStrToDestination(parts[2]);
    }

    /**
     * @return the id of the broker that generated the address, or 0 if the path is not one
     */
    public static long getWSABrokerId(String path)
    {
        String[] parts = parse(path);
        if (parts == null)
        {
            return 0;
        }
        // parse has already checked that the id parses as a long, so this does not throw.
        return Long.parseLong(parts[1]);
    }

    /**
     * Splits a generated address path into kind, broker id and decoded destination; null if the
     * path is not a generated one.
     */
    private static String[] parse(String path)
    {
        if (path == null)
        {
            return null;
        }
        // The first occurrence is used, and anything before it is ignored.
        int start = path.indexOf(PATH_PREFIX);
        if (start < 0)
        {
            return null;
        }
        String rest = path.substring(start + PATH_PREFIX.length());
        int kindEnd = rest.indexOf('/');
        if (kindEnd < 0)
        {
            return null;
        }
        // Everything after the id's slash is the destination, even if it contains further slashes.
        int idEnd = rest.indexOf('/', kindEnd + 1);
        if (idEnd < 0)
        {
            return null;
        }
        String kind = rest.substring(0, kindEnd);
        if (!kind.equals(KIND_FROM) && !kind.equals(KIND_REPLY_TO) && !kind.equals(KIND_FAULT_TO))
        {
            return null;
        }
        String id = rest.substring(kindEnd + 1, idEnd);
        try
        {
            // The id is only checked to be a long. A negative id passes.
            Long.parseLong(id);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        String dest = decode(rest.substring(idEnd + 1));
        // An empty or malformed encoding decodes to "", which means the path is not a generated
        // address.
        if (dest.length() == 0)
        {
            return null;
        }
        return new String[] { kind, id, dest };
    }

    /**
     * @return the JMS reply-to destination of the message, or null if it has none
     */
    public static Destination getReplyToDestination(IMgram mgram)
    {
        // A reply-to of null or "" gives null.
        return internalStrToDestination(mgram.getSidebandData().getReplyTo());
    }

    /**
     * @return the destination named by the message's X-WS-SequenceFaultDestination property,
     *         else its reply-to destination, else null
     */
    public static Destination getFaultToDestination(IMgram mgram)
    {
        Object prop = null;
        try
        {
            prop = mgram.getSidebandData().getProperty(FAULT_DESTINATION_PROPERTY);
        }
        catch (Exception e)
        {
            // Any failure reading the property counts as the property being absent.
            prop = null;
        }
        // Only a non-blank String value overrides the reply-to. It is trimmed before being read.
        if (prop instanceof String && ((String) prop).trim().length() > 0)
        {
            return internalStrToDestination(((String) prop).trim());
        }
        return getReplyToDestination(mgram);
    }

    /**
     * @return the destination in the broker's reply-to form, or null for null
     */
    public static String destinationToReplyToStr(Destination dest)
    {
        return destinationToInternalStr(dest);
    }

    /**
     * @return the destination in the broker's reply-to form, or null for null or a destination
     *         that is neither queue nor topic
     */
    public static String destinationToInternalStr(Destination dest)
    {
        try
        {
            // Queue is checked first, so an object that is both a Queue and a Topic is written as
            // a queue.
            if (dest instanceof Queue)
            {
                return QUEUE_PREFIX + ((Queue) dest).getQueueName();
            }
            if (dest instanceof Topic)
            {
                return ((Topic) dest).getTopicName();
            }
        }
        catch (JMSException e)
        {
            // A name that cannot be read gives null, the same as a destination of another kind.
            return null;
        }
        return null;
    }

    /**
     * @return the destination written by destinationToInternalStr, or null for null, "" or a
     *         name that is not a valid destination name
     */
    public static Destination internalStrToDestination(String str)
    {
        if (str == null || str.length() == 0)
        {
            return null;
        }
        // If the constructor rejects the name, the result is null rather than an exception.
        try
        {
            if (str.startsWith(QUEUE_PREFIX))
            {
                return new progress.message.jimpl.Queue(str.substring(QUEUE_PREFIX.length()));
            }
            return new progress.message.jimpl.Topic(str);
        }
        catch (JMSException e)
        {
            return null;
        }
    }

    private static String encode(String s)
    {
        try
        {
            // Every Java platform supports UTF-8, so this exception is not expected and is turned
            // into an unchecked one.
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    private static String decode(String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.toString());
        }
        catch (IllegalArgumentException e)
        {
            // Malformed escapes, such as "%G1", give "", which parse treats as no destination.
            return "";
        }
    }
}
