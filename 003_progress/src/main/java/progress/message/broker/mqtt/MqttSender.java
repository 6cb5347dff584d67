package progress.message.broker.mqtt;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import progress.message.broker.mqtt.codec.MqttEncoder;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.strm.StreamFactory;
import progress.message.util.server.IByteBuffer;
import progress.message.zclient.Sender;
import progress.message.broker.Config;

/**
 * The MqttSender sends MQTT packets to a client. Replies (CONNACK, acks, PINGRESP) are written at
 * once by send; deliveries to the client are enqueued and written by the sender thread while
 * delivery is started.
 */
public class MqttSender extends Sender
{
    private final MqttBrokerConnection m_connection;

    /** Deliveries (PUBLISH, and PUBREL when a session resumes) waiting to go to the client. */
    private final ArrayDeque<MqttMessage> m_queue = new ArrayDeque<>();

    /**
     * Volatile because the listener thread sets it and the sender thread reads it.
     */
    private volatile boolean m_startDelivery = false;

    public MqttSender(MqttBrokerConnection connection) throws IOException
    {
        super("MqttSender of", connection);
        m_connection = connection;
        initialize();
    }

    /**
     * Called from both the listener and the sender thread; the lock on m_out keeps packets from
     * interleaving.
     */
    public void send(MqttMessage message) throws IOException
    {
        if (DEBUG)
        {
            logDebug(128, "SEND MQTT: " + message);
        }
        // The packet is fully encoded before the lock is taken.
        IByteBuffer writeBuffer = MqttEncoder.encode(message);
        final byte[] data = writeBuffer.data();
        synchronized (m_out)
        {
            m_out.write(data);
            m_out.flush();
        }
    }

    @Override
    public void threadMain()
    {
        try
        {
            if (DEBUG)
            {
                logDebug(128, "Starting MQTT Sender");
            }

            while (!isShuttingDown())
            {
                List<MqttMessage> toSend = new ArrayList<>();
                // m_enqueuedLock and m_msgEnqueued come from Sender.
                synchronized (m_enqueuedLock)
                {
                    // Wait for the broker to enqueue something (or delivery to be started).
                    while (!m_msgEnqueued)
                    {
                        m_enqueuedLock.wait();
                    }
                    synchronized (m_queue)
                    {
                        // Until delivery starts, the queue is kept but the flag is cleared;
                        // setStartDelivery(true) raises it again.
                        if (m_startDelivery)
                        {
                            toSend.addAll(m_queue);
                            m_queue.clear();
                        }
                    }
                    m_msgEnqueued = false;
                }
                // Written outside both locks, so enqueue never waits on a socket write.
                for (MqttMessage message : toSend)
                {
                    send(message);
                }
            }
        }
        catch (InterruptedException ex)
        {
            // An interrupt outside shutdown closes the connection.
            if (!isShuttingDown())
            {
                m_connection.fatalError();
            }
        }
        catch (Exception ex)
        {
            if (!isShuttingDown())
            {
                BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING);
                m_connection.fatalError();
            }
        }
    }

    private void initialize() throws IOException
    {
        m_out = StreamFactory.getSenderOutputStream(m_connection.getSocket(), m_connection.getMaxSendBufferSize(),
            m_connection.getMinSendBufferSize(), m_connection.getInitialSendBufferSize(), false);

        if (DEBUG)
        {
            logDebug(64, "Created OutputStream " + m_out);
        }
    }

    @Override
    public void setMinSendPriority(int priority, int channel)
    {
        // MQTT has no send priorities or channels.
        throw new UnsupportedOperationException("This method should not be called in MQTT protocol");
    }

    public void enqueue(MqttMessage message)
    {
        synchronized (m_queue)
        {
            // Enqueued even before delivery starts; it waits in the queue until then.
            m_queue.add(message);
        }
        notifySender();
    }

    /** Removes and returns what is still waiting, for a session that moves to a new connection. */
    public List<MqttMessage> takeQueued()
    {
        synchronized (m_queue)
        {
            // Order is kept, oldest first, for the next connection.
            List<MqttMessage> queued = new ArrayList<>(m_queue);
            m_queue.clear();
            return queued;
        }
    }

    /**
     * Starts or holds back the delivery of enqueued packets; applies to every subscription of the
     * session.
     */
    public void setStartDelivery(boolean start)
    {
        // Set before notifySender so the woken sender thread sees it.
        m_startDelivery = start;
        if (start)
        {
            notifySender();
        }
    }
}
