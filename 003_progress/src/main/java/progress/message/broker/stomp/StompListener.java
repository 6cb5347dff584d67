package progress.message.broker.stomp;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.springframework.messaging.Message;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompDecoder;

import progress.message.broker.Config;
import progress.message.broker.protocol.proto.ProtocolException;
import progress.message.broker.stomp.proto.IStompReceiptHolder;
import progress.message.broker.stomp.proto.StompAckMessage;
import progress.message.broker.stomp.proto.StompConnectMessage;
import progress.message.broker.stomp.proto.StompConnectedMessage;
import progress.message.broker.stomp.proto.StompDestination;
import progress.message.broker.stomp.proto.StompDisconnectMessage;
import progress.message.broker.stomp.proto.StompException;
import progress.message.broker.stomp.proto.StompMessage;
import progress.message.broker.stomp.proto.StompNackMessage;
import progress.message.broker.stomp.proto.StompReceiptMessage;
import progress.message.broker.stomp.proto.StompSendMessage;
import progress.message.broker.stomp.proto.StompSubscribeMessage;
import progress.message.broker.stomp.proto.StompUnsubscribeMessage;
import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.EUserAlreadyConnected;
import progress.message.net.ISocket;
import progress.message.strm.StreamFactory;
import progress.message.util.StringUtil;
import progress.message.zclient.Listener;
import progress.message.zclient.SessionConfig;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * The StompListener listens for STOMP messages from a client and forwards to the handler.
 */
public class StompListener extends Listener
{
	private final StompBrokerConnection m_connection;
	private InputStream m_is;

	/**
	 * Creates a listener for the given STOMP connection.
	 *
	 * @param connection
	 */
	public StompListener(StompBrokerConnection connection) throws IOException
	{
		super("StompListener of", connection);
		m_connection = connection;
	}

	/**
	 * Runs for the life of the connection. It performs the socket handshakes, then keeps reading
	 * bytes, decoding complete STOMP frames and dispatching them. On end of stream or a socket
	 * error it fails the connection unless shutdown is already in progress.
	 */
	@Override
	public void threadMain()
	{
		try
		{
			if (DEBUG)
			{
				logDebug(128, "Starting STOMP Listener");
			}
			initialize();

			/*
			 * TODO: still not supported: onNack
			 */

			StompDecoder springStompDecoder = new StompDecoder();

			while (!isShuttingDown())
			{
				// TODO: StompInputStream has to be honored?
				final int initialBufferCapacity = m_connection.getMaxRcvBufferSize();
				// readBuffer holds bytes across reads until they form at least one complete frame.
				// buffer is only the scratch target of each read.
				ByteBuffer readBuffer = ByteBuffer.allocate(initialBufferCapacity);
				byte[] buffer = new byte[initialBufferCapacity];

				int read;

				// read returns -1 at end of stream, which ends this loop and leads to the EOF
				// handling below.
				while (!isShuttingDown() && (read = m_is.read(buffer)) != -1)
				{
					try
					{
						// After a decode that extracted nothing, the limit is still lastPosition.
						// It must be reset to capacity, otherwise remaining() would be 0 and every
						// read would force a grow.
						readBuffer.limit(readBuffer.capacity());
						if (readBuffer.remaining() < read)
						{
							// The buffer grows by exactly the bytes just read. For example,
							// capacity 8192, position 8000 and read 500 give a capacity of 8692
							// with 692 bytes free.
							ByteBuffer biggerReadBuffer = ByteBuffer.allocate(readBuffer.capacity() + read);
							biggerReadBuffer.put(readBuffer.array());
							// Copying the whole old array moves the position to the old capacity,
							// so the real write position is put back here.
							biggerReadBuffer.position(readBuffer.position());
							readBuffer = biggerReadBuffer;
						}

						readBuffer.put(buffer, 0, read);

						// store position of that last data in the buffer
						// - it will be useful to restore the correct position after failed decode
						int lastPosition =  readBuffer.position();

						// rewind the buffer
						readBuffer.rewind();
						// set buffer limit to a new read position so the spring decoder does not work with extra buffers
						readBuffer.limit(lastPosition);

						List<Message<byte[]>> byteMessages = new LinkedList<>();
						boolean extracted;
						try
						{
							// addAll is true only when the decoder returned at least one complete
							// frame. A partial frame yields an empty list, and the bytes stay in
							// readBuffer for the next read.
							extracted = byteMessages.addAll(springStompDecoder.decode(readBuffer));
						}
						catch (Exception ex)
						// the spring codec itself can throw radnom exceptions upon decode failure
						// catch it here and classify them to make sure we can identify them in the
						// fatal error handling
						{
							// The message records the original exception class, because the
							// wrapped exception replaces it.
							throw new StompException("Client STOMP messages decode error: (" + ex.getClass().getSimpleName() + ") " + ex.getLocalizedMessage());
						}

						// check if the buffer contain some data that can be decoded
						// otherwise go back to buffer loop and read more data from input stream
						if (extracted)
						{
							// Frames are handled in the order the decoder returned them, before
							// the buffer is compacted.
							handleExtractedByteMessages(byteMessages);

							// make new ByteBuffer that'll contain only unread data from previous buffer so we'll have
							// buffer sized only for data we need to store
							ByteBuffer cutReadBuffer = ByteBuffer.allocate(readBuffer.capacity());
							// Only the bytes between position and limit are kept, at the start of
							// a new buffer. The capacity is unchanged, so a grown buffer never
							// shrinks. For example, limit 1000 and position 900 leave 100 bytes,
							// with the new position at 100.
							cutReadBuffer.put(readBuffer.array(), readBuffer.position(), readBuffer.remaining());

							// the old buffer can be discarded now
							readBuffer = cutReadBuffer;
						}
						else
						{
							// restore the correct position in the buffer
							readBuffer.position(lastPosition);
						}
					}
					catch (ProtocolException ex)
					// broker configuration or client protocol violation error
					{
						// close this connection without even trying to parse the data
						m_connection.closeStompClientWithFatalError(ex.getLocalizedMessage());
						// Leaving the read loop leads to the fatal-error step below while the
						// listener is not shutting down.
						break;
					}
				}

				if (!isShuttingDown())
				{
					if (DEBUG)
					{
						String msg = "Detected EOF on STOMP connection with clientId = " + m_connection.getClientId();
						BrokerComponent.getComponentContext().logMessage(msg, Config.FINEST);
					}
					m_connection.fatalError();
				}
			}
		}
		catch (SocketException | SocketTimeoutException ex)
		{
			// Read timeouts come from the socket timeout set in initialize(). During shutdown they
			// are expected and ignored.
			if (!isShuttingDown())
			{
				String msg = "Detected timeout on STOMP connection with clientId = " + m_connection.getClientId();
				BrokerComponent.getComponentContext().logMessage(msg, Config.WARNING);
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
			if (!isShuttingDown())
			{
				m_connection.fatalError();
			}
		}
	}

	/**
	 * Each Spring message is converted to the broker's own StompMessage and reported to the
	 * connection before it is dispatched by command. An unrecognised command closes the client.
	 */
	private void handleExtractedByteMessages(List<Message<byte[]>> byteMessages) throws IOException
	{
		for (Message<byte[]> byteMessage : byteMessages)
		{
			StompMessage message = progress.message.broker.stomp.codec.StompDecoder.decode(byteMessage);
			if ((debugFlags & StompUtils.DIAG_STOMP_SPECIFIC) > 0)
			{
				PrintStream log = SessionConfig.getLog();
				synchronized (log)
				{
					logDebug(StompUtils.DIAG_STOMP_SPECIFIC, "STOMP msg RECEIVED: " + message.dump());
				}
			}
			m_connection.messageReceived(message);

			StompCommand messageType = message.getMessageType();
			// TODO: STOMP is 1.2 version - remove it eventually
			if (messageType == StompCommand.STOMP)
			{
				// STOMP and CONNECT frames are handled identically.
				handleConnect((StompConnectMessage)message);
			}
			else if (messageType == StompCommand.CONNECT)
			{
				handleConnect((StompConnectMessage)message);
			}
			else if (messageType == StompCommand.DISCONNECT)
			{
				handleDisconnect((StompDisconnectMessage)message);
			}
			else if (messageType == StompCommand.SUBSCRIBE)
			{
				handleSubscribe((StompSubscribeMessage)message);
			}
			else if (messageType == StompCommand.UNSUBSCRIBE)
			{
				handleUnsubscribe((StompUnsubscribeMessage)message);
			}
			else if (messageType == StompCommand.SEND)
			{
				handleSend((StompSendMessage) message);
			}
			else if (messageType == StompCommand.ACK)
			{
				handleConfirmDelivery((StompAckMessage) message);
			}
			else if (messageType == StompCommand.NACK)
			{
				handleRejectDelivery((StompNackMessage)message);
			}
			else
			{
				handleInvalidMessage(message);
			}
		}
	}

	private void handleRejectDelivery(StompNackMessage message)
	{
		throw new NotImplementedException();
	}

	private void handleSend(StompSendMessage sendMessage) throws IOException
	{
		// The receipt is sent only after the session accepted the message. If send throws, no
		// receipt is sent.
		m_connection.getSession().send(sendMessage);
		replyClientWithReceiptIfClaimed(sendMessage);
	}

	private void handleConfirmDelivery(StompAckMessage message)
	{
		/*
		TODO: implement thorough STOMP message "ack" processing
		 */
		m_connection.getSession().confirmDelivery(message);

	}

	private void handleSubscribe(StompSubscribeMessage subscribeMessage) throws IOException
	{
		StompDestination stompDestination = subscribeMessage.getDestination();
		m_connection.getSession().subscribe(stompDestination, subscribeMessage.getSubscriptionId(), subscribeMessage.getAck());
		replyClientWithReceiptIfClaimed(subscribeMessage);
	}

	private void handleUnsubscribe(StompUnsubscribeMessage unsubscribeMessage) throws IOException
	{
		String subscriptionId = unsubscribeMessage.getSubscriptionId();
		m_connection.getSession().unsubscribe(subscriptionId);
		replyClientWithReceiptIfClaimed(unsubscribeMessage);
	}

	private void handleInvalidMessage(StompMessage message)
	{
		String errorMessage = "STOMP message (" + message.getMessageType() + ") not supported by the broker";
		BrokerComponent.getComponentContext().logMessage(errorMessage, Config.WARNING);
		m_connection.closeStompClientWithFatalError(errorMessage);
	}

	private void handleDisconnect(StompDisconnectMessage disconnectMessage) throws IOException
	{
		// The receipt goes out before the connection closes, so the client can still receive it.
		replyClientWithReceiptIfClaimed(disconnectMessage);
		m_connection.close();
	}

/**
 * TODO: implement all the STOMP features that are based on the "Receipt"
 */
	private void replyClientWithReceiptIfClaimed(IStompReceiptHolder receiptHolderMessage) throws IOException
	{
		// A frame that asks for a receipt before CONNECT succeeded fails the connection instead. A
		// null or empty receipt header means no RECEIPT frame is sent.
		if (!m_connection.isConnected())
		{
			m_connection.fatalError();
			return;
		}

		String receipt = receiptHolderMessage.getReceipt();
		if (!StringUtil.isNullOrEmpty(receipt))
		{
			StompReceiptMessage receiptMessage = new StompReceiptMessage();
			receiptMessage.setReceipt(receipt);
			m_connection.send(receiptMessage);
		}
	}

	/**
	 * Connects to the broker.
	 * Upon receving a {@link StompConnectMessage}, the connection for this listener
	 * shall be connected to broker.
	 */
	private void handleConnect(StompConnectMessage message)
	{
		// A second CONNECT on an already connected connection ends that connection.
		if (m_connection.isConnected())
		{
			// we have already been connected - what should we do?
			// TODO: ok, let's fatal error it for now
			m_connection.fatalError();
			return;
		}

		try
		{
			StompConnectedMessage connectedMessage = new StompConnectedMessage();
			// if cleanSession == true, previous session data shall be wiped out (undelivered messages and subscriptions)
			boolean sessionPresent = !message.isCleanSession() && StompRegistrar.isSessionPresent(message.getClientID());
			connectedMessage.setSessionPresent(sessionPresent);
			m_connection.connectInternal(message);
			// CONNECTED is sent only if connectInternal returned without throwing. Every failure
			// below closes the client with a logged description instead.
			m_connection.send(connectedMessage);
		}
		catch (EPasswordExpired | EInauthenticClient | EInauthenticBroker | ECredentialInUse | EAnonymousConnectionDisallowed e) {
			String errorDescription = "Authentication error (" + e.getClass().getSimpleName() + "): " + e.getLocalizedMessage();
			BrokerComponent.getComponentContext().logMessage(errorDescription, e, Config.WARNING);
			m_connection.closeStompClientWithFatalError(errorDescription);
		}
		catch (EAlreadyConnected | EUserAlreadyConnected | EConnectionLimitExceeded | ESecurityGeneralException e) {
			String errorDescription = "Authorization error (" + e.getClass().getSimpleName() + "): " + e.getLocalizedMessage();
			BrokerComponent.getComponentContext().logMessage(errorDescription, e, Config.WARNING);
			m_connection.closeStompClientWithFatalError(errorDescription);
		}
		catch (IOException e) {
			String errorDescription = "Server unavailable (" + e.getClass().getSimpleName() + "): " + e.getLocalizedMessage();
			BrokerComponent.getComponentContext().logMessage(errorDescription, e, Config.WARNING);
			m_connection.closeStompClientWithFatalError(errorDescription);
		}
	}

	private void initialize() throws IOException
	{

		ISocket socket = m_connection.getSocket();

		// The read timeout is set before both handshakes, so a silent peer cannot block them
		// indefinitely.
		socket.setSoTimeout(Config.BROKER_CONNECT_TIMEOUT);

		if (DEBUG)
		{
			logDebug(128, "Starting transport handshake");
		}

		socket.startTransportHandshake();

		if (DEBUG)
		{
			logDebug(128, "Starting STOMP handshake");
		}

		socket.startProgressHandshake();

		// The input stream is created only after both handshakes have completed.
		m_is = StreamFactory.getListenerInputStream(socket, m_connection.getMaxRcvBufferSize(), m_connection.getMinRcvBufferSize(), m_connection.getInitialRcvBufferSize(), false);

		if (DEBUG)
		{
			logDebug(64, "Created InputStream " + m_is);
		}
	}
}
