package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ISocketHandler;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.util.URLUtil;
import progress.message.zclient.BrokerURL;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

/**
 * <P>
 * This class synchronously waits for connections and hands them off to
 * a socket handler.
 */
public abstract class Acceptor extends DebugObject implements IAcceptor {

	/**
	 * Suffix appended to an acceptor URL. The constructor strips it from the URL and turns on
	 * binding to the parsed host only.
	 */
	public static String BIND_TO_SPECIFIED_IP_OR_HOST_ONLY = "#ONLY";	

	/*
	 * the <code>Thread</code> object involved in listening for connections
	 * on this port.
	 */
	protected DebugThread m_acceptorThread = null;

	/** the URL for the acceptor */
	protected String m_url = null;

	/** the external URL for the acceptor */
	protected String m_externalUrl = null;

	/** the protocol of this acceptor */
	protected String m_protocol = null;

	/** the hostname parsed from the URL */
	protected String m_hostname = null;

	/** The acceptor name */
	protected String m_name = null;

	/** Acceptor Qualification */
	protected String m_qualification = "";

	/** the port parsed from the URL */
	protected int m_port;

	/** The socket queue length. */
	protected int m_backlog;

	/** the ProgressServerSocket object of this acceptor */
	protected ProgressServerSocket m_serverSocket;

	/** The Principal associated with this acceptor */
	protected Principal m_principal = null;

	/** The properties of this acceptor */
	protected Properties m_properties = null;

	/** The address to bind to. */
	protected ProgressInetAddress m_bindAddr = null;

	/**
	 * The ProgressSocketFactory responsible for generating sockets for
	 * Agents
	 */
	protected ProgressSocketFactory m_socketFactory = null;

	/**
	 * used for handling accepted socket events when a socket is accepted from
	 * the acceptor
	 */
	private ISocketHandler m_sh;

	/** state of this acceptor */
	private int m_state = 0;

	/** Acceptor index; negative for alternate acceptors */
	protected int m_index;

	/**
	 * indicates if the acceptor should bind to only the host or ip address
	 * specified
	 */
	protected boolean m_bindToSpecifiedIpOrHostOnly = false;

	/**
	 * Read and written only through the accessors below. Nothing in this class consults it.
	 */
	protected boolean m_isStartActive = true;

	private boolean m_isFTPeerAcceptor = false;

	/** List of connections on this acceptor */
	private List<AgentConnection> m_connections = Collections.synchronizedList(new ArrayList<AgentConnection>());

	public boolean isStartActive() {
		return m_isStartActive;
	}

	public void setStartActive(boolean b) {
		m_isStartActive = b;
	}

	public boolean isFTPeerAcceptor() {
		return m_isFTPeerAcceptor;
	}

	public void setFTPeerAcceptor(boolean b) {
		m_isFTPeerAcceptor = b;
	}

	/**
	 * Adds a connection to this acceptor.
	 * 
	 * @param conn
	 *            The connection to add.
	 */
	@Override
	public void addConnection( AgentConnection conn ) {
		m_connections.add( conn );
	}

	/**
	 * Removes a connection from this acceptor.
	 * 
	 * @param conn
	 *            The connection to remove.
	 */
	@Override
	public void removeConnection( AgentConnection conn ) {
		m_connections.remove( conn );
	}

	/**
	 * Gets the List of connections from this acceptor.
	 */
	public List getConnections() {
		// Returns the live synchronized list, not a copy. Callers must lock on it while iterating.
		return m_connections;
	}

	/**
	 * Must assign m_serverSocket. It is called while holding the Acceptor monitor, and the thread
	 * then reads the port back from m_serverSocket.
	 */
	public abstract void createServerSocket() throws IOException;

	/**
	 * The constructor.
	 * 
	 * @param name
	 *            the name of this acceptor.
	 * @param url
	 *            the URL of this acceptor.
	 * @param externalUrl
	 *            the external URL of this acceptor (may be null).
	 * @param protocol
	 *            protocol to serve
	 * @param dynHostBinding
	 *            passed on to the broker URL parsing.
	 * @param dynamicPrivateHost
	 *            host name or ip address that replaces the host of the URL,
	 *            if given.
	 * @param dynamicPublicHost
	 *            public host name or ip address.
	 * @param properties
	 *            properties of this acceptor.
	 */
	public Acceptor( String name, String url, String externalUrl, String protocol, boolean dynHostBinding,
			String dynamicPrivateHost, String dynamicPublicHost, Properties properties ) throws ESocketConfigException {

		super( url );

		debugName( "Acceptor " + name );

		m_name = name;
		m_protocol = protocol;

		// store the properties used to create the object
		if ( m_properties == null && properties != null ) {
			m_properties = properties;
		} else {
			m_properties = new Properties();
		}

		try {
			setURLHostPort( url, dynHostBinding, dynamicPrivateHost );
		} catch( Exception e ) {
			// Any parse or host-resolution failure is rethrown as a config exception, with the
			// original URL in the message and the cause attached.
			ESocketConfigException ex = new ESocketConfigException( prAccessor.getString( "INVALID_URL" ) + url );
			ex.initCause( e );

			throw ex;

		}

		m_externalUrl = externalUrl;

		if( DEBUG || Config.DS_DEBUG ) {
			System.out.println( "Acceptor constructor, after resolution: " + "m_name= " + m_name + " m_protocol= "
					+ m_protocol + " m_url= " + m_url + " m_port= " + m_port + " m_externalUrl= " + m_externalUrl
					+ " origUrl= " + url + " dynHostBinding= " + dynHostBinding + " dynamicPrivateHost= "
					+ dynamicPrivateHost + " dynamicPublicHost= " + dynamicPublicHost );
		} // if

		// initalize
		m_qualification = "";

		// START: callback for testing
		setCallback();
		// END: callback
	} // ctor

	/*
	 * pass through AcceptorThread methods to the DebugThread object
	 */

	public void start() {
		// Broker acceptors hand their sockets to the running broker unless a handler was set.
		if( m_sh == null )
			m_sh = Broker.getBroker();
		// A new thread is created on every call. The server socket is created inside that thread,
		// not here.
		m_acceptorThread = new AcceptorThread( m_url );
		m_acceptorThread.start();
	} // start

	/**
	 * Used for shutting down the <code>Acceptor</code>.
	 */

	public void shutdown() {
		if( m_acceptorThread == null )
			return;
		m_acceptorThread.shutdown();
	}

	/**
	 * Used for getting the <code>Name</code> of the Acceptor's Thread.
	 * 
	 * @return the name of the thread
	 */
	public String getName() {
		if( m_acceptorThread == null )
			return null;
		return m_acceptorThread.getName();
	}

	/**
	 * Used for setting the <code>Name</code> of the Acceptor's Thread.
	 * 
	 * @param name
	 *            the name of the thread
	 */
	public void setName( String name ) {
		if( m_acceptorThread == null )
			return;
		m_acceptorThread.setName( name );
	}

	/**
	 * True if the Acceptors' Thread is still alive.
	 * 
	 * @return <code>true</code> if the thread is alive, <code>false</code>
	 *         otherwise
	 */
	public boolean isAlive() {
		if( m_acceptorThread == null )
			return false;
		return m_acceptorThread.isAlive();
	}

	/**
	 * True if the Acceptors' Thread is in the process of shutting down.
	 * 
	 * @return <code>true</code> if the thread is shutting down,
	 *         <code>false</code> otherwise
	 */
	public boolean isShuttingDown() {
		if( m_acceptorThread == null )
			return false;
		return m_acceptorThread.isShuttingDown();
	}

	/******************** START: callback for testing *****************/

	private void setCallback() {

		// Test hook only. Code 0 marks construction. The accept thread uses codes 1 and 2, and
		// stopAcceptorNoWait uses code 4.
		if( CALLBACK )
			super.callback( "", 0, this );
	}

	/********************* END: callback for testing *****************/

	/**
	 * Sets the socket handler.
	 * 
	 * @param sh
	 *            the socket handler to be set.
	 */
	@Override
	public void setSocketHandler( ISocketHandler sh ) {
		m_sh = sh;
	}

	/** Returns acceptor's protocol */
	@Override
	public String getProtocol() {
		return m_protocol;
	}

	public void setProtocol( String protocol ) {
		m_protocol = protocol;
	}

	/** Sets the acceptor's principal */
	@Override
	public void setPrincipal( Principal principal ) {
		m_principal = principal;
	}

	/** sets the backlog queue */
	@Override
	public void setSocketQueueLength( int socketQueueLengthInBytes ) {
		// Stored as given. The value becomes the backlog, which is a connection count even though
		// the parameter name says bytes.
		m_backlog = socketQueueLengthInBytes;
	}

	@Override
	public Properties getProperties() {
		return m_properties;
	}

	@Override
	public String getAcceptorName() {
		return m_name;
	}

	@Override
	public int getPort() {
		return m_port;
	}

	/**
	 * States used in this file: 1 stopped, 2 is treated like 3 as runnable, 3 accepting, 4
	 * stopping. Reads and writes go through the monitor so that waiters see changes.
	 */
	@Override
	public synchronized int getAcceptorState() {
		return m_state;
	}

	@Override
	public synchronized void setAcceptorState( int state ) {
		m_state = state;
		// Wakes the wait100ms loops in stopAcceptor and destroyAcceptor so they can recheck the
		// state without waiting out the full 100 ms.
		notifyAll();
	}

	@Override
	public String getURL() {
		// A null hostname means URL parsing never completed, so no URL is reported.
		return (m_hostname != null) ? m_url : null;
	}

	/**
	 * Determines the External URL
	 * 
	 * @return The external URL
	 */
	public String getExternalURL() {
		return m_externalUrl;
	} // getExternalURL

	/**
	 * An acceptor can be limited to bind to the specified host name or ip
	 * address only.
	 * 
	 * @param b
	 *            sets the acceptor boolean flag.
	 * 
	 * @exception ESocketConfigException
	 *                , the exception thrown in case of invalid host name (and
	 *                thus invalid ip address).
	 */
	public void setBindToSpecifiedIpOrHostOnly( boolean b ) throws ESocketConfigException {

		// Resolution happens only on the first switch to true. Setting true again keeps the
		// earlier m_bindAddr. Setting false clears it.
		if( b ) {
			if( !m_bindToSpecifiedIpOrHostOnly ) {
				// The flag is set before resolving, so it stays true even if the host lookup then
				// throws.
				m_bindToSpecifiedIpOrHostOnly = true;

				try {

					m_bindAddr = ProgressInetAddress.getByName( m_hostname );
				} catch( UnknownHostException ex ) {
					throw new progress.message.net.ESocketConfigException( prAccessor.getString( "BIND_ERROR_UNKNOWN_HOST" )
							+ m_hostname );
				}
			}
		} else {
			m_bindToSpecifiedIpOrHostOnly = false;
			m_bindAddr = null;
		}
	} // setBindToSpecifiedIpOrHostOnly

	/**
	 * Breaks up a URL into its components and stores host name, port and URL.
	 * A trailing BIND_TO_SPECIFIED_IP_OR_HOST_ONLY marker is stripped and
	 * remembered.
	 * 
	 * @param url
	 *            a <code>String</code> containing a URL.
	 */
	private void setURLHostPort( String url, boolean dynHostBinding, String dynamicPrivateHost ) throws IOException {

		String origUrl;

		boolean bindToSpecifiedIpOrHostOnly = false;

		origUrl = url;
		bindToSpecifiedIpOrHostOnly = origUrl.endsWith( BIND_TO_SPECIFIED_IP_OR_HOST_ONLY );

		if( bindToSpecifiedIpOrHostOnly == true ) {
			url = origUrl.substring( 0, origUrl.lastIndexOf( BIND_TO_SPECIFIED_IP_OR_HOST_ONLY ) );
		} // if

		origUrl = rebuildUrl( url, dynHostBinding, dynamicPrivateHost );

		// Assigned unconditionally, so a URL without the marker resets any earlier true value.
		m_bindToSpecifiedIpOrHostOnly = bindToSpecifiedIpOrHostOnly;

		BrokerURL brokerURL = new BrokerURL( origUrl, dynHostBinding );

		m_hostname = brokerURL.getBrokerHostName();
		m_port = brokerURL.getBrokerPort();
		m_url = brokerURL.getBrokerURL();

	} // setURLHostPort

	/*
	 * Method: rebuildUrl. Replaces the host with the given one if any; a
	 * "localhost" host is replaced by the local host name.
	 */
	private String rebuildUrl( String url, boolean dynHostBinding, String dynHost ) throws IOException {

		String protocol;
		String newHost;
		String returnedUrl = null;

		if( url == null )
			return null;

		BrokerURL brokerURL = new BrokerURL( url, dynHostBinding );

		protocol = brokerURL.getBrokerProtocol();

		newHost = brokerURL.getBrokerHostName();

		returnedUrl = brokerURL.getBrokerURL();

		// The runtime host wins only when it is non-empty and differs. The port and protocol come
		// from the parsed URL.
		if( dynHost != null && (dynHost.length() > 0) && !dynHost.equals( newHost ) ) {
			// use address supplied at runtime
			newHost = dynHost;

			returnedUrl = URLUtil.buildUrlString( protocol, newHost, brokerURL.getBrokerPort() );

		}

		// This runs after the substitution, so a dynamic host of "localhost" is also replaced by
		// the local host name.
		if( newHost.equals( "localhost" ) ) {

			newHost = ProgressInetAddress.getLocalHostName();

			returnedUrl = URLUtil.buildUrlString( protocol, newHost, brokerURL.getBrokerPort() );
		}

		return returnedUrl;
	}

	/**
	 * Stops this <code>IAcceptor</code>, and thus unblocks the running
	 * thread, without waiting until that thread is completed.
	 */
	public void stopAcceptorNoWait() {

		// Already stopped. Checking here avoids re-entering state 4 and closing a socket that is
		// already gone.
		if( getAcceptorState() == 1 )
			return; // nothing to do

		if( CALLBACK )
			super.callback( "", 4, m_serverSocket );

		// State 4 is set under the monitor, so the accept thread's synchronized checks either see
		// it before creating the socket or complete creation before this code closes it.
		synchronized( this ) {
			setAcceptorState( 4 );

			// try to terminate the running thread
			if( !isAlive() )
				shutdown();
		}

		// State may have dropped to 1 if the thread ran its finally block in the meantime.
		if( getAcceptorState() == 1 )
			return; // nothing to stop...

		try {
			// close the server socket
			synchronized( this ) {
				if( m_serverSocket != null ) {
					// Closing unblocks a thread waiting in accept(). The thread then sees state 4
					// and leaves its loops.
					m_serverSocket.close();
					m_serverSocket = null;
				}
			} // sync

			// A negative index marks an alternate acceptor, which is logged with a different
			// message that has no qualification.
			if( m_index >= 0 ) {
				Object[] obj = { m_name, m_qualification, m_protocol + "://" + m_hostname + ":" + m_port };

				BrokerComponent.getComponentContext().logMessage( MessageFormat.format( prAccessor.getString( "AcceptorStopped" ), obj ),
						Config.INFO );
			} else {
				Object[] obj = { m_name, m_protocol + "://" + m_hostname + ":" + m_port };

				BrokerComponent.getComponentContext().logMessage( MessageFormat.format( prAccessor.getString( "AltAcceptorStopped" ), obj ),
						Config.INFO );
			}

			if( Config.DS_DEBUG ) {
				System.out.println( "Acceptor.stopAcceptor: m_name = " + m_name + ", " + "state = " + getAcceptorState() );
			}

		} catch( Exception ex ) {
			String msg = MessageFormat.format( prAccessor.getString( "EXCEPTION_MSG" ), "Acceptor" );

			BrokerComponent.getComponentContext().logMessage( msg, ex, Config.SEVERE );

			// If something goes wrong while closing the socket,
			// then kill its thread...
			if( m_acceptorThread != null ) {
				if( m_acceptorThread.isAlive() ) {
					m_acceptorThread.interrupt();
				} else if( Broker.exiting ) {
					m_acceptorThread.start();
				}
			} else
				setAcceptorState( 1 );

		}
	} // stopAcceptorNoWait

	/**
	 * Stops this <code>IAcceptor</code>. This method will block until the
	 * acceptor is stopped.
	 * 
	 */
	@Override
	public void stopAcceptor() {
		stopAcceptor( false );
	}

	/**
	 * Stops this <code>IAcceptor</code>. This method will block until the
	 * acceptor is stopped.
	 * 
	 * @param dropConnections
	 *            true if connections should be dropped also.
	 * @return If dropConnections is true, the list of dropped connections to
	 *         stop.
	 */
	public List<AgentConnection> stopAcceptor( boolean dropConnections ) {
		List<AgentConnection> connectionsToDrop = null;

		// Only a running acceptor (state 2 or 3) is actively stopped. In state 4 this just waits,
		// and in state 1 it returns at once.
		if( getAcceptorState() == 3 || getAcceptorState() == 2 ) {
			stopAcceptorNoWait();
		} // if

		/*
		 * keep waiting until the acceptor thread has stopped
		 */
		while( (getAcceptorState() > 1) ) {
			synchronized( this ) {
				wait100ms();
			}
		} // while

		if( dropConnections ) {
			// The copy and the clear happen under the list lock, so a connection added
			// concurrently is either returned or kept, never lost. The result is null when
			// dropConnections is false.
			synchronized( m_connections ) {
				connectionsToDrop = new ArrayList<AgentConnection>( m_connections );
				m_connections.clear();
			}
		}
		return connectionsToDrop;
	} // stopAcceptor

	/**
	 * Destroys this <code>IAcceptor</code>.
	 */
	@Override
	public void destroyAcceptor() {
		// Waits for any stop in progress to finish before forcing state 1.
		while( getAcceptorState() == 4 )
			synchronized( this ) { // come back later and try again
				wait100ms();
			}

		try {
			setAcceptorState( 1 );
		} catch( Exception ex ) {
			String msg = MessageFormat.format( prAccessor.getString( "EXCEPTION_MSG" ), "Acceptor" );

			BrokerComponent.getComponentContext().logMessage( msg, ex, Config.SEVERE );
		}
	} // destroyAcceptor

	/**
	 * Waits up to 100 ms for a notification on this acceptor.
	 */
	private void wait100ms() {
		try {
			// Releases the monitor while waiting, so setAcceptorState can run and notify.
			// Interruptions are swallowed, so callers simply loop.
			wait( 100 );
		} catch( Exception ex ) {
		}
	}

	/**
	 * toString "override"
	 */
	@Override
	public String toString() {
		return "Acceptor{" + "m_name='" + m_name + '\'' + ", m_url='" + m_url + '\'' + ", m_externalUrl='"
				+ m_externalUrl + '\'' + ", m_protocol='" + m_protocol + '\'' + ", m_hostname='" + m_hostname + '\''
				+ ", m_port=" + m_port + '}';
	}

	/**
	 * This is the thread object for this acceptor.
	 */
	class AcceptorThread extends DebugThread {
		/**
		 * Constructor. The server socket is created when the thread runs.
		 */
		public AcceptorThread( String oName ) {
			super( oName );
		}

		/**
		 * The thread method.
		 */
		@Override
		public void threadMain() {

			try {
				// the following code creates a server socket and closes it
				// in order to make sure that the port is really free
				bindLoop:
				while( !Broker.exiting && !Thread.interrupted() ) {
					if( CALLBACK )
						super.callback( null, 1, null );

					try {
						ProgressInetAddress binderAddr = ProgressInetAddress.getByName( m_hostname );
						// Probe bind with a backlog of 0, closed at once. It fails fast when the
						// host is not a local interface or the port is taken, before
						// createServerSocket runs.
						new ServerSocket( m_port, 0, binderAddr == null ? null : binderAddr.getDelegateInetAddress() )
								.close();

						/*
						 * If we're here then the address is ok meaning that the
						 * m_hostname refers to current interface & we can bind
						 * to it if requested.
						 */
						if( m_bindToSpecifiedIpOrHostOnly ) {
							// The resolved address is reused for the real bind only when binding
							// to the specified host was requested.
							m_bindAddr = binderAddr;
						} // if

					} catch( UnknownHostException e ) {
						String msg = prAccessor.getString("BIND_ERROR_UNKNOWN_HOST") + m_hostname;

						BrokerComponent.getComponentContext().logMessage( msg, e, Config.SEVERE );

						break;
					} catch( IOException e11a ) {
						String msg = prAccessor.getString( "INVALID_URL" ) + m_url;

						BrokerComponent.getComponentContext().logMessage( msg, e11a, Config.SEVERE );

						break;
					}

					try {
						synchronized( Acceptor.this ) {
							// The state is checked under the same monitor that stopAcceptorNoWait
							// uses to set 4, so a stop issued before this point prevents socket
							// creation.
							if( getAcceptorState() == 4 ) {
								break; // can't create serversocket if acceptor
										// is being stopped
							}

							createServerSocket();

							// Just do that every time to make sure the m_port
							// is up-to-date
							if( null != m_serverSocket ) {
								// Keeps m_port in line with the socket actually bound. This
								// matters when the configured port was 0 or was changed by the
								// implementation.
								m_port = m_serverSocket.getPort();
							} // if

						} // synchronized( Acceptor.this )

					} catch( IOException e ) {
						String msg = MessageFormat.format( prAccessor.getString( "IO_EXCEPTION_MSG" ), "acceptor "
								+ m_name );

						BrokerComponent.getComponentContext().logMessage( msg, e, Config.SEVERE );

						break;
					}

					/******************** START: callback for testing *****************/
					if( CALLBACK )
						super.callback( "", 2, m_serverSocket );

					/********************* END: callback for testing ***************/
					if( m_index >= 0 ) {
						Object obj[] = { m_name, m_qualification, m_protocol + "://" + m_hostname + ":" + m_port };

						BrokerComponent.getComponentContext().logMessage( MessageFormat.format( prAccessor.getString( "AcceptorReady" ), obj ),
								Config.INFO );
					} else {
						Object obj[] = { m_name, m_protocol + "://" + m_hostname + ":" + m_port };

						BrokerComponent.getComponentContext().logMessage( MessageFormat.format( prAccessor.getString( "AltAcceptor" ), obj ),
								Config.INFO );
					} // if...else //if( m_index >= 0 )

					synchronized( Acceptor.this ) {
						if( getAcceptorState() == 4 ) {
							break; // acceptor is being stopped, get out of loop
						}
						// State 3 is set only after the socket is ready, so stopAcceptor treats
						// the acceptor as running from here on.
						setAcceptorState( 3 );
					}

					// we iterate many times to accept connections
					while( true ) {
						acceptDone: {
							if( !isShuttingDown() ) {
								try {
									if( getAcceptorState() != 4 ) {
										ProgressSocket socket;

										try {
											socket = m_serverSocket.accept();
										} catch( IOException ioe ) {
											// The socket is closed before the state is checked. A
											// stop therefore ends quietly, and a config error
											// stops accepting instead of retrying.
											m_serverSocket.close();

											if( getAcceptorState() == 4 )
												break acceptDone;

											String msg = MessageFormat
													.format( prAccessor.getString( "STR348" ), m_name + " (" + m_url + ")" );

											BrokerComponent.getBrokerComponent().logMessage( msg, ioe, BrokerComponent.getLevelWarning() );

											if( ioe instanceof ESocketConfigException )
												break acceptDone;

											// recreate the server socket
											continue bindLoop;
										}

										if( getAcceptorState() != 4 ) {
											// The acceptor is attached before handing off so the
											// handler and the socket can reach it, for example to
											// register connections.
											socket.setAcceptor( Acceptor.this );
											m_sh.handleSocket( socket, Acceptor.this );
											continue;
										}
										// A socket accepted while a stop is in progress is closed,
										// not handled.
										socket.close();
									}
								} catch( NullPointerException e ) {
									// server socket already closed and released
								} catch( SocketException e ) {
									if( Config.DS_DEBUG ) {
										System.out.println( "Acceptor.threadMain: MF, java.net.SocketException caught in "
												+ m_name + " loop..." );
									} // Config.DS_DEBUG

									// Outside a stop, socket errors just retry accept. During a
									// stop, the loop falls through to exit.
									if( getAcceptorState() != 4 )
										continue;
								} catch( IOException e ) {
									if( Config.DS_DEBUG ) {
										System.out.println( "Acceptor.threadMain: MF, " + "Exception caught in " + m_name
												+ " loop..." );
									} // Config.DS_DEBUG

									// report the error unless the acceptor is being stopped
									if( getAcceptorState() != 4 ) {
										String mf = prAccessor.getString("STR348");
										Object ob[] = { m_name };

										BrokerComponent.getComponentContext().logMessage( MessageFormat.format( mf, ob ),
												Config.WARNING );
										try {
											ByteArrayOutputStream bos = new ByteArrayOutputStream();
											PrintStream trace_os = new PrintStream( bos );
											e.printStackTrace( trace_os );
											String s_trace = new String( bos.toByteArray() );
											if( DEBUG )
												BrokerComponent.getComponentContext().logMessage( s_trace,
														Config.WARNING );
											trace_os.close();
										} catch( Exception e1 ) {
										}
										BrokerComponent.getComponentContext().logMessage( "", Config.INFO );

										mf = prAccessor.getString( "STR349" );
										Object ob2[] = { m_name };
										BrokerComponent.getComponentContext().logMessage( MessageFormat.format( mf, ob2 ),
												Config.INFO );
										BrokerComponent.getComponentContext().logMessage( "", Config.INFO );
										continue;
									}
								} // catch( IOException e )...
							}
						} // acceptDone

						// Normally leaves both loops once acceptDone exits. With the system
						// property set, the server socket is rebuilt instead.
						if( System.getProperty( "UMF_broker_prototype" ) == null )
							break;

						continue bindLoop;
					} // while( true )

					break; // while( !Broker.exiting && !Thread.interrupted() )

				} // while( !Broker.exiting && !Thread.interrupted() )

				if( Config.DS_DEBUG ) {
					System.out.println( "Acceptor.threadMain: m_name = " + m_name + ", "
							+ "m_serverSocket = "
							+ m_serverSocket
							+ ", "
							+ "exiting = "
							+ Broker.exiting
							+ ", "
							+ "state = "
							+ Acceptor.this.getAcceptorState() );
				} // Config.DS_DEBUG

				// The thread closes its own socket, for the case where it exits without
				// stopAcceptorNoWait having done so.
				try {
					synchronized( Acceptor.this ) {
						if( m_serverSocket != null ) {
							m_serverSocket.close();
							m_serverSocket = null;
						}
					} // sync
				} catch( IOException e ) {
					BrokerComponent.getComponentContext().logMessage( e, Config.WARNING );
				}

				if( Config.DS_DEBUG ) {
					System.out.println( "Acceptor.threadMain: thread exiting..." );
				}
			} // try
			finally {
				// mark the acceptor stopped however the thread exits
				Acceptor.this.setAcceptorState( 1 );
			}
		} // threadMain( )
	} // AcceptorThread

} // class Acceptor
