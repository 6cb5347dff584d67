/*
 * Connects to a remote host through an HTTP proxy, then acts as that link by passing all I/O to an
 * inner link. With tunnelling on, connect sends a CONNECT request for the origin host and port
 * over an HTTP client aimed at the proxy. On a 200 reply it adopts that client's transport. With
 * tunnelling off, it opens a link of the proxy's protocol straight to the proxy. The
 * HTTPProxyConfig inner class rewrites the caller's config so the address, port, credentials and
 * link type point at the proxy. One state field, changed only through setState, lets connect
 * resume across repeated calls and lets close stop it.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http.proxy;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.DelegatingNetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.http.prAccessor;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.client.HTTPClientFactory;
import com.bradetec.blackbird.http.client.IHTTPClient;
import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;

import progress.message.resources.prMessageFormat;

public final class EvsHTTPProxyNetworkLink implements IEvsNetworkLink {

	
	///////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	///////////////////////////////////////////////////////////////////////////	
	private static final int STATE_INIT				= 0;
	/**
	 * The numeric order matters: read, write and addWrite accept any state from STATE_CONNECTED
	 * upward, and that range includes the two closing states.
	 */
	private static final int STATE_TUNNEL_CONNECT	= 1;
	private static final int STATE_LINK_UPGRADE		= 2;
	private static final int STATE_LINK_CONNECT		= 3;
	private static final int STATE_CONNECTED		= 4;
	private static final int STATE_CLOSE_WAIT		= 5;
	private static final int STATE_CLOSED			= 6;

	
	///////////////////////////////////////////////////////////////////////////
	// MEMBERS
	///////////////////////////////////////////////////////////////////////////
	private int m_state = STATE_INIT;

	/**
	 * The inner link that carries data once connected: either the tunnel's transport or a direct
	 * link to the proxy. It stays null until connect reaches that step, so the address, port and
	 * keep-alive getters fall back to -1, null or 0 until then.
	 */
	private IEvsNetworkLink m_link = null;
	
	private final INetworkLinkConfig m_config;
	/**
	 * The proxy-facing view of m_config, built once in the constructor and used for the tunnel
	 * client or the direct link.
	 */
	private INetworkLinkConfig m_proxyConfig = null;

	/**
	 * Set only in tunnel mode; close closes it when it is present.
	 */
	private IHTTPClient m_tunnelClient = null;
	
	
	/**
	 * The origin server as an authority-only URI, used as the target of the CONNECT request.
	 */
	private final URI m_originServerURI;
	
	///////////////////////////////////////////////////////////////////////////
	// METHODS
	///////////////////////////////////////////////////////////////////////////
	
	private EvsHTTPProxyNetworkLink(final INetworkLinkConfig config)
	throws EEvsIOException {
		super();
		
		m_config = config;
		
		try {
			// Only the host and port are set, so the URI has the form //host:port with no scheme
			// or path. A host that cannot be parsed raises URISyntaxException, which is rethrown
			// as EEvsIOException.
			m_originServerURI = new URI((String)null, (String)null,
					m_config.getRemoteInterfaceAddress()	, m_config.getRemotePort(),
					(String)null, (String)null, (String)null);
		}
		catch(final URISyntaxException itse) {
			throw new EEvsIOException(itse.getMessage(), itse);
		}
		
		// This must follow the m_config assignment, because the HTTPProxyConfig constructor reads
		// m_config from this outer instance.
		m_proxyConfig = new HTTPProxyConfig(m_config);

	}

	/*
	 * factory method
	 */
	public static final IEvsNetworkLink create(final int role, final INetworkLinkConfig config)
	throws EEvsIOException {

		// The role argument is not used here; each call returns a new link in STATE_INIT.
		return new EvsHTTPProxyNetworkLink(config);

	}

	
	// IEvsNetworkLink methods 
	
	public final boolean connect(final EvsNetworkLinkResult result)
	throws EEvsIOException {
		// Loops so that each step can run straight into the next within one call. It returns false
		// when the tunnel response or the inner connect is not yet complete, and leaves m_state so
		// a later call resumes at the same step. It returns true once connected.
		for(;;) {
			switch(m_state) {
				// ------------------------------------------------
				case STATE_INIT		: {
					// The state is checked again under the lock, so only one thread builds the
					// client or link even if two threads call connect together.
					synchronized(this) {
						if(m_state == STATE_INIT) {
							if(m_config.getHTTPProxyTunnel()) {
								m_tunnelClient = HTTPClientFactory.createHTTPClient(m_proxyConfig);
								IHTTPRequest tunnelRequest = m_tunnelClient.createRequest();
								tunnelRequest.setMethod("CONNECT");
								tunnelRequest.setRequestURI(m_originServerURI);
								// Only queues the request; the response is read in the
								// STATE_TUNNEL_CONNECT step.
								m_tunnelClient.addRequest(tunnelRequest);
								setState(STATE_TUNNEL_CONNECT);
							}
							else {
								// Direct mode: the link type comes from HTTPProxyConfig, which
								// maps the proxy protocol "http" to "tcp" and "https" to "ssl".
								m_link = EvsNetworkLinkFactory.create(m_proxyConfig.getLinkType(), 1, null, m_proxyConfig);
									
								setState(STATE_LINK_CONNECT);
							}
						}
					}
				}
				break;
				
				// ------------------------------------------------
				case STATE_TUNNEL_CONNECT : {
					IHTTPResponse response = null;
					try {
						// Either getResponse or skipResponseBody may return before the response is
						// complete. In both cases connect returns false, and the next call retries
						// from this step.
						response = m_tunnelClient.getResponse(result);
						if(response == null || !m_tunnelClient.skipResponseBody(result)) {
							return false;
						}
					}
					catch(final IllegalStateException ise) {
						setState(STATE_CLOSE_WAIT);
						throw new EEvsIOException(ise.getMessage(), ise);
					}

					// A status code class of 2 means a 2xx reply. Only exactly 200 is accepted, so
					// a 204 throws below. Any other class first moves the link to STATE_CLOSE_WAIT
					// and then throws.
					switch(response.getStatusCodeClass()) {
						case 2		: {
							if(response.getStatusCode() == HttpURLConnection.HTTP_OK) {
								synchronized(this) {
									// If close ran in the meantime, the state is no longer
									// TUNNEL_CONNECT. The continue re-enters the outer loop, which
									// then throws from the closed cases.
									if(m_state != STATE_TUNNEL_CONNECT) {
										continue;
									}
									// From here on, the tunnel's transport carries all traffic for
									// this link.
									m_link =
										m_tunnelClient.getHTTPConnection().getTransport();
								}
		
								response.setHandled();
					
								// These are value comparisons, so any link type string equal to
								// https or ssl goes to LINK_UPGRADE.
								if(m_config.getHTTPProxyTunnel() && 
								   ("https".equals(m_config.getLinkType()) ||
								    "ssl".equals(m_config.getLinkType()))) {
									setState(STATE_LINK_UPGRADE);
								}
								else {
									setState(STATE_CONNECTED);
								}
							}
							else {
								throw new EEvsIOException(
										prMessageFormat.format(
												prAccessor.getString("Unexpected response to tunnel establishment request: {0} {1}"),
												new Object[] {""+response.getStatusCode(), response.getReasonPhrase()})
										, null);
							}
						}
						break;

						default : {
							setState(STATE_CLOSE_WAIT);
							throw new EEvsIOException(
								prMessageFormat.format(
										prAccessor.getString("Unexpected response to tunnel establishment request: {0} {1}"),
										new Object[] {""+response.getStatusCode(), response.getReasonPhrase()})
								, null);
						}
					}
				}
				break;

				// ------------------------------------------------
				case STATE_LINK_UPGRADE: {
					// NOT_YET_IMPLEMENTED
					throw new UnsupportedOperationException("Tunnel upgrade not yet implemented");
				}

				// ------------------------------------------------
				case STATE_LINK_CONNECT:{
					// Non-tunnel path: the inner link to the proxy runs its own connect steps, so
					// false means it needs more calls.
					if(m_link.connect(result)) {
						setState(STATE_CONNECTED);
					}
					else {
						return false;
					}
				}
				break;
				
				// ------------------------------------------------
				case STATE_CONNECTED	: {
					return true;
				}

				// ------------------------------------------------
				case STATE_CLOSE_WAIT	: 
				case STATE_CLOSED		: {
					throw new EEvsIOException(prAccessor.getString("Link has been closed."));
				}

				// ------------------------------------------------
				default					: throw new IllegalStateException(
						prMessageFormat.format(
								prAccessor.getString("Illegal state in HTTP Proxy Tunnel establishment: {0}"),
								new Object[]{""+m_state}));
			}
		}
	}
	
	/**
	 * CLOSE_WAIT may move only to CLOSED, and CLOSED never changes, so transitions from a connect
	 * still running after close are ignored. From any other state, the new value is taken as
	 * given. Example: setState(STATE_CONNECTED) during STATE_CLOSE_WAIT leaves the state at
	 * CLOSE_WAIT.
	 */
	private final void setState(final int state) {
		synchronized(this) {
			switch(m_state) {
				case STATE_CLOSE_WAIT	: {
					if(state == STATE_CLOSED) {
						m_state = STATE_CLOSED;
					}
				}
				break;
				
				case STATE_CLOSED		: {
					// once closed, the state is final
				}
				break;
				
				default	: {
					m_state = state;
				}
				break;
			}
		}
	}

	public INetworkLinkConfig getNetworkLinkConfig() {
		return m_config;
	}

	public final boolean isBlocking() {
		return m_config.getBlockingIO();
	}
	
	public void setSOTimeout(int timeout)
	throws EEvsIOException {
		// Before connect has created a link or a client, the call does nothing. While only the
		// tunnel client exists, it throws.
		if(m_link != null) {
			m_link.setSOTimeout(timeout);
		}
		else if(m_tunnelClient != null) {
			throw new EEvsIOException("not connected");
		}
	}
	
	public int getSOTimeout()
	throws EEvsIOException {
		if(m_link != null) {
			return m_link.getSOTimeout();
		}
		else {
			throw new EEvsIOException("not connected");
		}
	}


	public IEvsNetworkLink accept(final EvsNetworkLinkResult result)
	throws EEvsIOException {
		throw new EEvsIOException(prAccessor.getString("Accept not supported for client link"), null);
	}

	public int read(final ByteBuffer buffer, final EvsNetworkLinkResult result)
	throws EEvsIOException {
		// This check also admits STATE_CLOSE_WAIT and STATE_CLOSED, so calls in those states still
		// go on to the inner link.
		if(m_state >= STATE_CONNECTED) {
			return m_link.read(buffer, result);
		}
		else {
			throw new EEvsIOException(prAccessor.getString("read"), null);
		}
	}

	public void addWrite(final ByteBuffer buffer, final IEvsAsyncWriteListener listener)
	throws EEvsIOException {
		checkState();
		m_link.addWrite(buffer, listener);
	}

	public boolean write(final EvsNetworkLinkResult result)
	throws EEvsIOException {
		checkState();
		return m_link.write(result);
	}

	private void checkState()
	throws EEvsIOException {
		if(m_state >= STATE_CONNECTED) {
			// OK
		}
		else {
			throw new EEvsIOException(prAccessor.getString("write"), null);
		}
	}
	
	/**
	 * Returns false when the inner link needs more close calls. The state then stays CLOSE_WAIT,
	 * and a repeated call runs these steps again, including closing the tunnel client.
	 */
	public boolean close(final EvsNetworkLinkResult result, final boolean immediately)
	throws EEvsIOException {
		if(m_state == STATE_CLOSED) {
			return true;
		}
		else {
			// Entering CLOSE_WAIT first makes a concurrent connect stop at its next state check.
			setState(STATE_CLOSE_WAIT);

			if(m_tunnelClient != null) {
				m_tunnelClient.close(result);
			}
			
			if(m_link != null) {
				if(m_link.close(result, immediately)) {
					setState(STATE_CLOSED);
					return true;
				}
				else {
					return false;
				}
			}
			else {
				// No inner link was ever created, so there is nothing to wait for and the link is
				// closed at once.
				setState(STATE_CLOSED);
				return true;
			}
		}
	}

	public final int getRemotePort() {
		if(m_link == null) {
			return -1;
		}
		else {
			return m_link.getRemotePort();
		}
	}

	public final InetAddress getRemoteInetAddress() {
		if(m_link == null) {
			return null;
		}
		else {
			return m_link.getRemoteInetAddress();
		}
	}

	public int getLocalPort() {
		if (m_link != null)
		{
			return m_link.getLocalPort();
		}
		return -1;
	}

	public InetAddress getLocalInetAddress() {
		if (m_link != null)
		{	
			return m_link.getLocalInetAddress();
		}
		return null;
	}

	public final SelectableChannel getChannel() {
		return m_link.getChannel();
	}
	
	public final SelectableChannel getServerChannel() {
		return m_link.getServerChannel();
	}

	public int getRequestedHeaderReserve() {
		return m_link.getRequestedHeaderReserve();
	}
	
	public int getRequestedTrailerReserve() {
		return m_link.getRequestedTrailerReserve();
	}
	
	public long getKeepAlive() {
		if(m_link != null) {
			return m_link.getKeepAlive();
		}
		return 0;
	}

	
	/**
	 * Presents the proxy as the remote end. The address, port and credentials come from the proxy
	 * settings of the outer config. The proxy and tunnel flags read false, so the connection to
	 * the proxy is not itself proxied again.
	 */
	private final class HTTPProxyConfig extends DelegatingNetworkLinkConfig {
		private final String LINK_TYPE;

		public HTTPProxyConfig(INetworkLinkConfig config) {
			super(config);
		
			// Tunnel mode always speaks plain TCP to the proxy. Otherwise the proxy protocol is
			// trimmed and matched ignoring case, so " HTTPS " gives "ssl". Any other value is
			// passed through untrimmed.
			if(m_config.getHTTPProxyTunnel()) {
				// this link type represents TCP implementation
				LINK_TYPE = "tcp";
			}
			else if(m_config.getHTTPProxyProtocol().trim().equalsIgnoreCase(
						"http")) {
				LINK_TYPE = "tcp";
			}
			else if(m_config.getHTTPProxyProtocol().trim().equalsIgnoreCase(
						"https")) {
				LINK_TYPE = "ssl";
			}
			else {
				LINK_TYPE = m_config.getHTTPProxyProtocol();
	
			}
		}
		
		public final String getLinkType() {
			return LINK_TYPE;
		}
	
		public final String getRemoteInterfaceAddress() {
			return m_config.getHTTPProxyHost();
		}
		
		public final int getRemotePort() {
			return m_config.getHTTPProxyPort();
		}
	
		public IHTTPCredentialsProvider getHTTPCredentialsProvider() {
			return m_config.getHTTPProxyCredentialsProvider();
		}
	
		public final boolean getHTTPProxyEnabled() {
			return false; // the connection to the proxy itself is not proxied
		}
	
		public final boolean getHTTPProxyTunnel() {
			return false;
		}
	}

}
