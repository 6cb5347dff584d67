package com.bradetec.mq.common.runtime;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import progress.message.jimpl.DestUtil;
import progress.message.jimpl.Queue;
import progress.message.jimpl.Topic;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
 * Turns the runtime data the broker reports into JMS objects.
 */
public final class JMSObjectFactory
{
    /**
     * "$Q.orders" becomes the queue "orders". "orders" or "$q.orders" become topics, since
     * startsWith is case-sensitive.
     */
    private static final String QUEUE_PREFIX = "$Q.";

    private JMSObjectFactory()
    {
    }

    /**
     * Creates the JMS destination an IDestination stands for: a name-based destination names a
     * topic, or a queue when it carries the "$Q." prefix that queue reply-to names have; a
     * subject-based one is decoded from its subject and routing node the same way a message's
     * destination is. Returns null for null, or when the subject cannot be decoded or the
     * destination cannot be built.
     */
    public static javax.jms.Destination createJMSDestination(IDestination destination)
    {
        if (destination == null)
            return null;

        try
        {
            String name = destination.getDestination();
            // A name takes precedence; the subject and routing node are then not read.
            if (name != null)
            {
                if (name.startsWith(QUEUE_PREFIX))
                    return new Queue(name.substring(QUEUE_PREFIX.length()));
                return new Topic(name);
            }

            byte[] subjectBytes = destination.getSubject();
            // Neither a name nor a subject, so no destination can be built.
            if (subjectBytes == null)
                return null;
            ISubject subject = Subject.createFromStream(
                    new DataInputStream(new ByteArrayInputStream(subjectBytes)));
            // The routing node is passed on as is, null included.
            return DestUtil.createDestination(destination.getRouting(), subject);
        }
        catch (Exception e)
        {
            // Any failure, in decoding or construction, ends as null, the same result as a null
            // argument.
            return null;
        }
    }
}
