package progress.message.jimpl;

import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * Creates connection consumers; the implementation is loaded by class name.
 */
public interface ICCFactory
{
    /**
     * Creates a non-durable connection consumer. As in JMS, maxMessages limits how many messages
     * one server session may be given at a time.
     */
    public javax.jms.ConnectionConsumer createConnectionConsumer(Connection connection,
                                                                 javax.jms.Destination dest,
                                                                 String messageSelector,
                                                                 ServerSessionPool sessionPool,
                                                                 int maxMessages) throws JMSException;

    /**
     * The durable form: the subscription name and the connection's client id together name the
     * subscription kept by the broker.
     */
    public javax.jms.ConnectionConsumer createDurableConnectionConsumer(Connection connection,
                                                                        javax.jms.Topic topic,
                                                                        String subscriptionName,
                                                                        String messageSelector,
                                                                        ServerSessionPool sessionPool,
                                                                        int maxMessages) throws JMSException;
}
