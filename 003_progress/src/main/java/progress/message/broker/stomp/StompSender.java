/*
 * Writes STOMP frames to the client's socket output stream, either directly through send or
 * through a queue drained by the sender thread. threadMain loops until shutdown and empties the
 * queue only after setStartDelivery(true). Between passes it waits on the enqueued lock for a
 * notification or the keep-alive interval. reEnqueue moves frames from another sender's queue into
 * this one.
 */
package progress.message.broker.stomp;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.PrintStream;

import progress.message.broker.stomp.codec.StompEncoder;
import progress.message.broker.stomp.proto.StompMessage;
import progress.message.broker.stomp.proto.StompMessageMessage;
import progress.message.strm.StreamFactory;
import progress.message.util.Queue;
import progress.message.util.server.IByteBuffer;
import progress.message.zclient.Sender;
import progress.message.zclient.SessionConfig;
import progress.message.broker.Config;

/**
 * The StompSender sends STOMP messages to a client.
 */
public class StompSender extends Sender
{
	private final StompBrokerConnection m_connection;

	/**
	 * Queue of MESSAGE frames to be forwarded to the client.
	 */
	private final Queue m_queue;

	/**
	 * While false, the thread leaves queued frames in place and does not clear the enqueued flag,
	 * so messages build up.
	 */
	private boolean startDelivery = false;

	public StompSender(StompBrokerConnection connection) throws IOException
	{
		super("StompSender of", connection);
		m_connection = connection;
		m_queue = new Queue();
		// Creates m_out; send locks and writes to it, so it must exist before any frame is sent.
		initialize();
	}

	public void send(StompMessage message) throws IOException
	{
		if ((debugFlags & StompUtils.DIAG_STOMP_SPECIFIC) > 0)
		{
			PrintStream log = SessionConfig.getLog();
			synchronized (log)
			{
				logDebug(StompUtils.DIAG_STOMP_SPECIFIC, "SEND STOMP : " + message.dump());
			}
		}
		m_connection.messageSent(message);
		IByteBuffer writeBuffer = StompEncoder.encode(message);
		final byte[] data = writeBuffer.data();
		// Locking the stream keeps frames from the sender thread and from direct callers from
		// interleaving. The flush pushes each frame out at once.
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
				logDebug(128, "Starting STOMP Sender");
			}

			while (!isShuttingDown())
			{
				synchronized (m_enqueuedLock)
				{
					// Drain the queue and clear the enqueued flag.
					synchronized (m_queue)
					{
						if (startDelivery)
						{
							while (!m_queue.isEmpty())
							{
								StompMessageMessage message = (StompMessageMessage) m_queue.dequeue();
								send(message);
							}
							m_msgEnqueued = false;
						}
					}

					// Wait for the broker to enqueue something, then wakeup periodically to check for shutdown or keep alive
					m_enqueuedLock.wait(m_connection.getKeepAliveInterval());
				}
			}
		}
		catch (InterruptedException ex)
		{
			if (!isShuttingDown())
			{
				m_connection.fatalError();
			}
		}
		catch (Exception ex)
		{
			BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING);

			if (DEBUG)
			{
				debug("Caught " + ex);
			}
			m_connection.fatalError();
		}
	}

	private void initialize() throws IOException
	{
		m_out = StreamFactory.getSenderOutputStream(m_connection.getSocket(), m_connection.getMaxSendBufferSize(), m_connection.getMinSendBufferSize(), m_connection.getInitialSendBufferSize(), false);

		if (DEBUG)
		{
			logDebug(64, "Created OutputStream " + m_out);
		}
	}

	@Override
	public void setMinSendPriority(int priority, int channel)
	{
		throw new UnsupportedOperationException("This method should not be called in STOMP protocol");
	}

	public void enqueue(StompMessageMessage message)
	{
		synchronized (m_queue)
		{
			m_queue.enqueue(message);
		}
		notifySender();
	}

	public Queue getQueue()
	{
		return m_queue;
	}

	/**
	 * Empties the given queue into this one in its order. Only this sender's queue is locked and
	 * the thread is not notified, so the moved frames go out on its next pass.
	 */
	public void reEnqueue(Queue queue)
	{
		synchronized (m_queue)
		{
			while (!queue.isEmpty())
			{
				StompMessageMessage message = (StompMessageMessage) queue.dequeue();
				m_queue.enqueue(message);
			}
		}
	}

	public void setStartDelivery(boolean start)
	{
		this.startDelivery = start;
	}
}
