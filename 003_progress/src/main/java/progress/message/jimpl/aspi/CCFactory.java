/*
 * Creates connection consumers for a jimpl Connection, with one method for plain destinations and
 * one for durable topic subscriptions. Each method first calls the connection's checkPersistence
 * with its own method name and only then builds a ConnectionConsumer. Any exception from that
 * check therefore stops creation before a consumer exists.
 */
package progress.message.jimpl.aspi;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

import progress.message.jimpl.Connection;
import progress.message.jimpl.ICCFactory;

/**
 * Factory for creating JMS ASPI connection consumers. The connection's
 * persistence setting is checked before each connection consumer is created.
 */
public final class CCFactory implements ICCFactory
{
    public javax.jms.ConnectionConsumer createConnectionConsumer(
                        Connection connection,
                        Destination dest,
                        String messageSelector,
                        ServerSessionPool sessionPool,
                        int maxMessages)
    throws JMSException
    {
        connection.checkPersistence("createConnectionConsumer");

        return new ConnectionConsumer(connection, dest,
                                      messageSelector, sessionPool, maxMessages);
    }

    public javax.jms.ConnectionConsumer createDurableConnectionConsumer(
                                    Connection connection,
                                    Topic topic,
                                    String subscriptionName,
                                    String messageSelector,
                                    ServerSessionPool sessionPool,
                                    int maxMessages)
    throws JMSException
    {
        connection.checkPersistence("createDurableConnectionConsumer");

        // This form also passes the subscription name, and the ConnectionConsumer uses it to build
        // a DurableSubscriber rather than a plain consumer.
        return new ConnectionConsumer(connection, topic, subscriptionName,
                                      messageSelector, sessionPool, maxMessages);
    }
}
