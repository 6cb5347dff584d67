package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.HttpInRequest;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.jms.JMSException;
import javax.servlet.http.HttpServletRequest;

import progress.message.jclient.Message;

/**
 * An inbound request of the direct HTTP protocol: the body becomes the message
 * content, the headers its properties; the destination comes from the configuration.
 */
public class DirectHttpInRequest extends HttpInRequest
{
    private String m_destQueue = null;
    private String m_destTopic = null;
    private String m_receiveQueue = null;
    private String m_file = null;

    public DirectHttpInRequest(HttpServletRequest req)
    {
        super(req);
    }

    /**
     * Takes the queue to receive from (or the file to return) from the request URL:
     * the "file" or "queue" query parameter, else the last path segment.
     */
    public void mapReceiveDestination(DirectHttpInConfig config) throws Exception
    {
        // "file" wins over "queue": once it is set, no queue is looked up and isFileRetrival is
        // true.
        m_file = getRequest().getParameter("file");
        if (m_file != null)
        {
            return;
        }
        String queue = getRequest().getParameter("queue");
        if (queue == null)
        {
            // The queue is the last path segment. Example: "/in/q1" gives "q1"; a path with no "/"
            // is taken whole.
            String path = HttpHelper.stripTrailingSlash(getRequest().getRequestURI());
            queue = path == null ? null : path.substring(path.lastIndexOf('/') + 1);
        }
        // An empty name, as from "queue=" or a URI ending in "/", is rejected like a missing one.
        if (queue == null || queue.length() == 0)
        {
            throw new Exception("No receive queue in request URL");
        }
        m_receiveQueue = queue;
    }

    public boolean isFileRetrival()
    {
        return m_file != null;
    }

    public String getReceiveQueueName()
    {
        return m_receiveQueue;
    }

    /** Reads the file named in the URL from the configuration store. */
    public byte[] readSonicfsFile() throws IOException
    {
        InputStream in = HttpHelper.getSonicfsFile(m_file);
        // A file that is not found becomes an IOException that names it.
        if (in == null)
        {
            throw new IOException("File not found: " + m_file);
        }
        // The stream is closed in finally, even when reading fails.
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    /** Sends to the configured queue or topic. */
    public void mapJMSDestination(DirectHttpInConfig config)
    {
        m_destQueue = config.destinationQueue;
        m_destTopic = config.destinationTopic;
        // Empty names count as not configured, so handleDestination gets null instead of "".
        if (m_destQueue != null && m_destQueue.length() == 0)
        {
            m_destQueue = null;
        }
        if (m_destTopic != null && m_destTopic.length() == 0)
        {
            m_destTopic = null;
        }
    }

    /** Builds the message to send: type from the content type, destination, properties, body. */
    protected Message handleMessage(DirectHttpInConfig config)
        throws JMSException, PropertyBadValueException, PropertyMissingException, MessageHandlingException
    {
        String type = contentTypeToMessageType(getContentType(), config.getContentMappings());
        // The message is created first; the properties and content that follow are set on it.
        createMessage(type, "Content-Type");
        handleCommonProperties(config);
        try
        {
            handleEncodedContent();
        }
        catch (IOException e)
        {
            throw new MessageHandlingException(e.getMessage(), e);
        }
        return m_message;
    }

    /**
     * Addresses the message to the configured destination (SOAP messages too) and copies the
     * request headers, URL and method into it.
     */
    protected void handleCommonProperties(DirectHttpInConfig config)
        throws JMSException, PropertyBadValueException, PropertyMissingException
    {
        // Must run before handleDestination, which reads the fields it sets.
        mapJMSDestination(config);
        handleDestination(m_destQueue, m_destTopic);
        handleCopyAllProperties();
        handleRequestURL();
        handleRequestMethod();
    }
}
