package progress.message.net.evs;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.strm.EvsInputStream;
import com.bradetec.blackbird.evs.nio.nwlink.strm.EvsOutputStream;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocket;

/**
 * A connection over an EVS network link (TCP or the HTTP tunnel); its streams are
 * the link's EVS streams.
 */
public class ProgressEvsSocket
	extends ProgressSocket
{
	/**
	 * The inherited m_impl stays null, so getImpl gives null. Every method that used m_impl is
	 * overridden to use the link.
	 */
	private final IEvsNetworkLink m_link;
	private final INetworkLinkConfig m_config;
	/**
	 * These shadow ProgressSocket's private fields. Whichever getter runs first, sized or not,
	 * fixes the buffer sizes.
	 */
	private InputStream m_in = null;
	private OutputStream m_out = null;

	public ProgressEvsSocket(IEvsNetworkLink link, INetworkLinkConfig config)
	{
		m_link = link;
		m_config = config;
	}

	/**
	 * Creates a client link of the config's type and connects it to its peer.
	 */
	public static ProgressEvsSocket connect(INetworkLinkConfig config)
		throws IOException
	{
		IEvsNetworkLink link;
		try
		{
			link = EvsNetworkLinkFactory.create(config.getLinkType(), 1, null, config);
		}
		catch (EEvsIOException e)
		{
			throw toIOException(e);
		}
		SelectableNetworkLinkResult result = new SelectableNetworkLinkResult();
		Selector selector = null;
		try
		{
			// connect returns false while the link is still connecting. A selector, opened only
			// when needed, waits for the link before the next try.
			while (!link.connect(result))
			{
				if (selector == null)
					selector = Selector.open();
				try
				{
					result.select(selector, false);
				}
				catch (ClosedSelectorException cse)
				{
					// The unchecked exception is turned into an IOException so the catch below
					// still closes the link.
					throw new IOException(cse.getMessage(), cse);
				}
			}
		}
		catch (EEvsIOException e)
		{
			closeQuietly(link);
			throw toIOException(e);
		}
		catch (IOException e)
		{
			closeQuietly(link);
			throw e;
		}
		finally
		{
			// The selector is closed on success and failure alike; the link is closed only on
			// failure.
			if (selector != null)
				selector.close();
		}
		// Reached only after a completed connect, so a failed attempt never reaches the
		// interceptor.
		ProgressEvsLinkInterceptor.getInstance().onLinkEstablished(link, "connect");
		return new ProgressEvsSocket(link, config);
	}

	private static void closeQuietly(IEvsNetworkLink link)
	{
		try
		{
			// Exceptions are swallowed so the error that led here is the one thrown.
			link.close(new SelectableNetworkLinkResult(), true);
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	static IOException toIOException(EEvsIOException e)
	{
		// An underlying IOException is returned as it is, keeping its type. Otherwise the EVS
		// exception becomes the cause of a new one.
		Exception x = e.getExtendedException();
		if (x instanceof IOException)
			return (IOException) x;
		return new IOException(e.getMessage(), e);
	}

	public synchronized InputStream getInputStream() throws IOException
	{
		if (m_in == null)
			m_in = new EvsInputStream(m_link, m_config.getSocketMaxRcvBufferSize(),
				m_config.getSocketMinRcvBufferSize(), m_config.getSocketInitialRcvBufferSize());
		return m_in;
	}

	public synchronized OutputStream getOutputStream() throws IOException
	{
		if (m_out == null)
			m_out = new EvsOutputStream(m_link, m_config.getSocketMaxSendBufferSize(),
				m_config.getSocketMinSendBufferSize(), m_config.getSocketInitialSendBufferSize());
		return m_out;
	}

	/**
	 * The EVS streams buffer by themselves, with the sizes given here.
	 */
	public synchronized InputStream getInputStream(int maxBufferSize, int minBufferSize, int initialBufferSize)
		throws IOException
	{
		if (m_in == null)
			m_in = new EvsInputStream(m_link, maxBufferSize, minBufferSize, initialBufferSize);
		return m_in;
	}

	public synchronized OutputStream getOutputStream(int maxBufferSize, int minBufferSize, int initialBufferSize)
		throws IOException
	{
		if (m_out == null)
			m_out = new EvsOutputStream(m_link, maxBufferSize, minBufferSize, initialBufferSize);
		return m_out;
	}

	public long getKeepAliveTimeout()
	{
		return m_link.getKeepAlive();
	}

	public void setSoTimeout(int timeout) throws IOException
	{
		try
		{
			m_link.setSOTimeout(timeout);
		}
		catch (EEvsIOException e)
		{
			throw toIOException(e);
		}
	}

	public void close() throws IOException
	{
		SelectableNetworkLinkResult result = new SelectableNetworkLinkResult();
		Selector selector = null;
		try
		{
			// close returns false until the link has finished closing, and waits on a selector
			// between tries as connect does. On failure the link is closed again through
			// closeQuietly before the error is thrown.
			while (!m_link.close(result, false))
			{
				if (selector == null)
					selector = Selector.open();
				result.select(selector, false);
			}
		}
		catch (EEvsIOException e)
		{
			closeQuietly(m_link);
			throw toIOException(e);
		}
		catch (IOException e)
		{
			closeQuietly(m_link);
			throw e;
		}
		finally
		{
			if (selector != null)
				selector.close();
		}
	}

	public ProgressInetAddress getInetAddress()
	{
		InetAddress a = m_link.getRemoteInetAddress();
		return a == null ? null : new ProgressInetAddress(a);
	}

	public int getPort()
	{
		return m_link.getRemotePort();
	}

	public ProgressInetAddress getLocalInetAddress()
	{
		InetAddress a = m_link.getLocalInetAddress();
		return a == null ? null : new ProgressInetAddress(a);
	}

	public int getLocalPort()
	{
		return m_link.getLocalPort();
	}

	public String toString()
	{
		return "ProgressEvsSocket[" + m_link + "]";
	}
}
