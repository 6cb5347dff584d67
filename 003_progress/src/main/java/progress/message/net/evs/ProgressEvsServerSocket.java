package progress.message.net.evs;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;

/**
 * Adapts an EVS listening link to the ProgressServerSocket API, mapping EVS failures to
 * IOException.
 */
public class ProgressEvsServerSocket
	extends ProgressServerSocket
{

	/** Debug only static to be used to focus on this EVS class.
	 */
	private static final boolean	DEBUG = false;
										
	// Only if DEBUG is true, print the unexpected exceptions.
	private static final boolean	DEBUG_UNEXPECTED = false;

	IEvsNetworkLink	m_link = null;
	INetworkLinkConfig	m_config = null;
	
	private Selector				m_selector = null;
	private final SelectableNetworkLinkResult	m_netResult = new SelectableNetworkLinkResult();
		
	public ProgressEvsServerSocket(IEvsNetworkLink link, INetworkLinkConfig config)
		throws IOException
	{
		m_link = link;
		m_config = config;
		
		// a selector is only needed for non-blocking links
		if ( !m_config.getBlockingIO() )
		{
			// Stays null for blocking links; accept then passes a null selector to select.
			m_selector = Selector.open();
		}
	}
	
	
	/**
	 * Accepts a connection from a client and returns a connection object
	 */
	public ProgressSocket accept()
		throws IOException
	{
		IEvsNetworkLink link = null;
		
		try
		{
			// first attempt to get a link just in case we have a backlog available...
			link = m_link.accept(m_netResult);
			// go into a blocking wait mode...
			while ( link == null )
			{
				try
				{
					try
					{
						// An IOException thrown here still runs the finally block below; a link
						// found there breaks out of the loop, and that break discards the
						// exception.
						m_netResult.select(m_selector, false);
					} catch (ClosedSelectorException cse)
					{
						// if the selector has been closed, we don't want to get into a busy loop...
						IOException ioe = new IOException(cse.getMessage());
						ioe.initCause(cse);
						throw ioe;
					}
				}
				finally
				{
					// we need to attempt to get the link again; a link that arrived
					// takes precedence over a failed select
					link = m_link.accept(m_netResult);
					if ( link != null )
						break;
				}
			}
		}
		catch (EEvsIOException eeioe)
		{
			// If the wrapped exception is already an IOException, it is thrown as it is, so
			// callers see the original type.
			Exception e = eeioe.getExtendedException();
			if ( e != null && e instanceof IOException)
				throw (IOException) e; // if we have an extended IOE, let that one be thrown...
			
			IOException ioe = new IOException(eeioe.getMessage());
			ioe.initCause(eeioe);
			throw ioe;
		}
		
		// return a new ProgressEvsSocket instance...
		return new ProgressEvsSocket(link, m_config);
	}

	/**
	 * Closes the server socket thus preventing any further connections.
	 */
	public void close()
		throws IOException
	{
		Selector selector=null;
		// A fresh result object is used so that close does not share state with a concurrent
		// accept using m_netResult.
		SelectableNetworkLinkResult result = new SelectableNetworkLinkResult();
		try
		{
			
			// we keep attempting the normal close method until an exception is thrown or
			// close completes and returns true.
			//
			// If closing is not complete, the return value will be false, thus those
			// blocking operations that will trigger the close completion will be returned
			// in the result object to be used for feeding the "blocking" retry section of
			// the close.
			
			// keep retrying the close...
			while (!m_link.close(result, false) )
			{
				if ( selector == null )
				{
					selector = Selector.open();
				}
				try
				{
					result.select(selector, false);
				} catch (ClosedSelectorException cse)
				{
					IOException ioe = new IOException(cse.getMessage());
					ioe.initCause(cse);
					throw ioe;
				}
			}
		}
		catch (Throwable thrown)
		{
			// clear pending blocking operations before forcing the close
			result.blockingOps = 0;
		
			try
			{
				m_link.close(result, true);
				
				// if the forced close succeeds, the original exception is still reported below
			}
			catch (EEvsIOException eeioe)
			{
				Exception e = eeioe.getExtendedException();
				if ( e != null && e instanceof IOException)
					throw (IOException) e; // if we have an extended IOE, let that one be thrown...

				IOException ioe = new IOException(eeioe.getMessage());
				ioe.initCause(eeioe);
				throw ioe;
			}
			
			// throw the original IOException, or the IOException it wraps; anything
			// else is wrapped in a new IOException so that only IOExceptions reach
			// the app layer
			if  ( thrown != null && thrown instanceof IOException )
				throw (IOException) thrown;
				
			if  ( thrown instanceof EEvsIOException )
			{
				Exception e = ((EEvsIOException)thrown).getExtendedException();
				if ( e != null && e instanceof IOException )
					throw (IOException) e;
			}
			
			IOException ioe = new IOException(thrown.getMessage());
			ioe.initCause(thrown);
			throw ioe;
		}
		finally
		{
			if ( selector != null )
			{
				try
				{
					selector.close();
				} catch (IOException e)
				{
					// ignore...
				}
			}
			
			// The accept selector is closed even when close fails, so a blocked accept gets a
			// ClosedSelectorException and turns it into an IOException instead of spinning.
			if ( m_selector != null )
			{
				try
				{
					m_selector.close();
				} catch (IOException e)
				{
					// ignore...
				}
			}
		}
	}

    

    private final void debug(String string) {
		debug(string, null);
	}

	private final void debug(String string, Throwable thrown) {
		
		if ( thrown != null )
		{
			System.out.println(m_link + ": " + string + " Related Exception: " + thrown.getMessage());
			thrown.printStackTrace();
		}
		else
			System.out.println(m_link + ": " + string);
	}


	/**
	 * Gets the port used by this ProgressEvsServerSocket
	 */
	public int getPort(){
		// 0 when no link is set.
		return (m_link != null ? m_link.getLocalPort() : 0);
	}

}
