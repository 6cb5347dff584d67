/*
 * Runs one listener thread per broker socket: it performs the connect handshake and then reads
 * mgrams without end, sending each one to the connection registered for its channel. threadMain
 * calls listenerLoop, which negotiates the mgram and session versions and the stream and
 * compression layers, then sends the client hello. It then drives connectLoop through a
 * ClientConnectHandshaker, sets up message protection when the security context asks for it, and
 * only then enters mainLoop. The channel-indexed tables m_connections and m_msgSorters are filled
 * with the parent connection at slot 0 and are updated by newChannel and removeChannel; cleanup
 * reads and clears them. Failures during the handshake are reported through connectFailure, and
 * failures after it go through cleanup or cleanupAll, which tells the parent through
 * socketDropped.
 */
package progress.message.zclient;

import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.EInvalidCipherSuiteException;
import com.bradetec.security.pcs.IPluggableCipherSuite;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.client.EChecksumValidationFailed;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.EUnsupportedMgramException;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.net.ProgressInetAddress;
import progress.message.strm.StreamFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.ICompressionFactory;
import progress.message.util.IDumpable;
import progress.message.util.InputStreamWrapper;
import progress.message.util.capture.CaptureBuffer;
import progress.message.util.capture.CaptureInputStream;
import progress.message.zclient.xonce.MgramTrace;

/**
 * Listener thread.  Receive incomming mgrams from the broker,
 * and dispatch them appropriately
 */
public final class ClientListener
    extends Listener
    implements IErrorCodes {

  /**
   * Start of the thread name built by setThreadName. The parent connection's string form always
   * follows it, and for every connection except the admin one the broker URL follows as well.
   */
  private static final String THREAD_NAME_PREFIX =
    "ClientListener";

  //----------------------------------------------------------------------
  // private properties

  // ping state
  private boolean m_pingStarted = false;

  // handshakers
  private ClientConnectHandshaker
      m_handshaker = null;

  // connection context (socket and sender)
  private ConnectionContext m_context = null;

  // maintain a mapping of the current channels to connections, and
  // a mapping of channels to sorters.
  private AutoVec
      m_connections = new AutoVec();
  /**
   * Holds message sorters indexed by the same channel numbers as m_connections. The constructor,
   * newChannel and removeChannel always set or clear both tables together. handleNormal and
   * handleBatch look up the sorter from the mgram's own channel.
   */
  private AutoVec
      m_msgSorters = new AutoVec();

  // security info
  private IMessageProtection m_mp;
  /**
   * Holds the cipher suite reported by the handshaker after connectLoop. If security is enabled
   * and this is null, the connect is aborted with EInvalidCipherSuiteException. Its own suite flag
   * decides which protection factory and which secure input stream class are used.
   */
  private IPluggableCipherSuite m_pluggableCipherSuite;

  // session and message digest keys
  byte [] m_sessionKey,
      m_digestKey;

  /**
   * Owns this listener and is also stored at channel 0. It receives connectSuccess or
   * connectFailure, and later socketDropped through cleanupAll.
   */
  private final Connection
      m_parentConnection;
  // default session version, updated during handshake.
  private byte
      m_brokerSessionVer = 32;

  // Input stream
  private InputStream
      m_is = null;
  // Underlying connection input stream. should be different from m_is
  //  in case compression layer is used.
  private InputStream
          m_socketStream;
  // We have to deal with inflater input stream, but it might not exist
  private InputStreamWrapper
          m_compressionStreamWrapper = null;

  // Secure input stream 
  private ISecureInputStream
      m_sis = null;

  // if turned on will cause the inStream to record
  // the mgram stream to a rolling size bounded buffer
  // which can be dumped if anything bad happens
  private final boolean 
  	  DIAG_MGRAM_HISTORY;
  /**
   * Set only when DIAG_MGRAM_HISTORY is on. createMgram adds a trace line to it for each mgram
   * read; while it is null, that step is skipped.
   */
  private CaptureBuffer 
      m_cb;
  
  // Outstanding mgram we are currently trying to create from InputStream
  private IMgram m_mgram;
   
  /**
   * message converter: takes care of mgram creation differences
   * between mgram versions.
   */
  private IMgramConverter
      m_converter;

  //////////////////////////////////////////////////////////////////
  // public/package methods
  //////////////////////////////////////////////////////////////////


  /** construct listener with its parent connection */
  ClientListener(Connection con)
      throws IOException {
    super("ClientListener", con);

    if (DEBUG) {
      debug("constructing");
    }
    // History capture turns on through the global setting or a debug flag. It is never used for
    // the admin connection, and only when the connection's uid and application id match the
    // capture filter.
    DIAG_MGRAM_HISTORY = 
    	(SessionConfig.DIAG_MGRAM_HISTORY || checkDebugFlags(8192))
    	&& con != Connection.getAdminConnection()
        && SessionConfig.matchCaptureFilterToUidAppid(con.getEffectiveUid(), con.getApplicationId());

    // get the stuff that won't change
    m_connections.setElementAt(con, 0);
    // Channel 0 is the parent connection's own channel. newChannel adds later channels at the
    // channel number they are given.
    m_msgSorters.setElementAt(con.getMsgSorter(), 0);

    if (DEBUG) {
      debug("constructor completed");
    }
    m_parentConnection = con;

    m_mgram = null;
  }

  /**
   * Notification that a new channel's connection has been created and the
   * listener needs to keep track of it
   */
  public void newChannel(Connection con, int channel) {
    // Both tables are indexed by the channel number carried in each mgram, which mainLoop uses to
    // find the target connection and handleNormal uses to find the sorter.
    m_connections.setElementAt(con, channel);
    m_msgSorters.setElementAt(con.getMsgSorter(), channel);
  }

  /**
   * Remove a channel and its connection
   */
  void removeChannel(int channel) {
    // Slots are nulled rather than removed, so other channels keep their indexes. mainLoop skips
    // any mgram whose channel slot is null.
    m_connections.setElementAt(null, channel);
    m_msgSorters.setElementAt(null, channel);
  }

  public byte getBrokerSessionVer() {
    // Starts at 32 and is replaced in listenerLoop by the negotiated value. That value decides the
    // hello format, whether connect parms are sent, and whether connectLoop waits for a failover
    // notification.
    return m_brokerSessionVer;
  }

  public void setConnectionContext(ConnectionContext context) {
    // Must be set before the thread runs, because listenerLoop reads the socket and sender from
    // the context on its first steps.
    m_context = context;
  }

  /** do the rest of the startup.  run in its own thread */
  public void threadMain()
      throws Exception {
    // Returns normally after any handshake failure that has already been reported to the
    // connection. Unexpected exceptions and errors are rethrown.
    listenerLoop();
  }

  /**
   * main listener loop: do the initial handshaking, then switch
   * to normal mgram processing
   */
  private final void listenerLoop()
      throws Exception {

    // set when the thread has been stopped
    boolean stopped = false;

    // initialize stuff
    Connection connection = m_parentConnection;
    // This socket gets the handshake timeout, is named in every connectFailure report, and is
    // closed by cleanup once no channel is still alive.
    ISocket socket = m_context.getSocket();

    if (DEBUG) {
      debug("Listener thread starting ");
    }

    try {

      //
      // connect handshake
      //

      // set receive timeout to deal with cases where connect
      // does not get back a response
      int socketConnectTimeout = (int) connection.getSocketConnectTimeout();
      // use the SessionConfig value if zero
      if (socketConnectTimeout == 0) {
        // A zero from the connection means it has no value of its own, so the configured
        // connect-response timeout is used. The timeout is cleared again only after the connect
        // response has been read.
        socketConnectTimeout = SessionConfig.CONNECT_RESPONSE_TIMEOUT;
      }
      // If a handshake read goes past this timeout, it raises SocketTimeoutException, which the
      // catch below reports as ERR_CONNECT_TIMEOUT.
      socket.setSoTimeout(socketConnectTimeout);
      
	  // Check to see if this is a JMS connection
	  boolean isJMSConnection = (connection.getApplicationId().indexOf("$CONNECTION$") >= 0);
	  
	  // Wrap the inputstream as needed
	  m_is = m_socketStream = 
			StreamFactory.getListenerInputStream(socket,
	                                          connection.getMaxRcvBufferSize(),
	                                          connection.getMinRcvBufferSize(),
	                                          connection.getInitialRcvBufferSize(),
	                                          isJMSConnection);
	  ICompressionFactory cf = null;
	  // Compression is offered only on JMS connections, and only when the connection has a
	  // compression factory.
	  if (isJMSConnection){
		  cf = connection.getCompressionFactory();
		  if (cf != null){
			  // m_socketStream keeps the raw socket stream for setupSegmentedStream. m_is becomes
			  // the wrapper, whose inner stream can be swapped for an inflater later without
			  // rebuilding the outer layers.
			  m_is = m_compressionStreamWrapper = new InputStreamWrapper(m_socketStream);
		  }
	  }

      // The capture layer sits outermost and m_is now points at it. When compression is agreed
      // later, it therefore records the bytes after they have been inflated.
      if (DIAG_MGRAM_HISTORY) {
        CaptureInputStream cis = new CaptureInputStream(m_is,
            SessionConfig.LISTENER_CAPTURE_BUFFER_SIZE);
        m_is = cis;
        m_cb = cis.getCaptureBuffer();
      }

      // send the version mgram for stream negotiation
	  if (isJMSConnection) {
		  // JMS connections build the version mgram with stream version 1 and flags 1 as their
		  // proposal, and write it straight to the sender's output.
		  IMgram m = MgramFactory.getMgramFactory()
				  .buildVersionMgram(0);
		  byte streamVersion = 1;
		  byte streamFlags = 1;
		  m.setStreamVersion(streamVersion);
		  m.setStreamFlags(streamFlags);

		  if (cf != null){
			  // Compression is only requested here. It takes effect only if the broker's version
			  // reply also has compression enabled.
			  m.setCompressionEnabled(true);
			  m.setCompressionId(cf.getCompressionID());
			  if (DEBUG){
				  debug("Requesting compression for the connection, compression cf = " + cf.getClass().getName() + ", compression id = " + cf.getCompressionID());
			  }
		  }
		  
		  // The mgram is written and flushed before the listener blocks reading the broker's
		  // reply, so the proposal has actually left the client.
		  m.writeMgramToStream(m_context.getClientSender().m_out);
		  m_context.getClientSender().m_out.flush();
		  if (DEBUG) {
			  debug("ClientListener: Sent version mgram for jms appid appid= "
					  + connection.getApplicationId() + " " + m_is
					  + " streamVersion= " + streamVersion + " streamFlags= "
					  + streamFlags);
		  }
      } else {
        // Other connections send the plain version mgram through the sender's normal path, with no
        // stream or compression fields.
        m_context.getClientSender()
            .send(MgramFactory.getMgramFactory()
                      .buildVersionMgram(0));
        if (DEBUG) {
          debug("ClientListener: Sent version mgram for non jms appid= "
              + connection.getApplicationId() + " " + m_is);
        }
      }
			
      // read the broker's version response

      try {
        // This first read uses the factory directly because no converter exists yet. handleVersion
        // creates the converter that every later createMgram call depends on.
        IMgram m = MgramFactory.getMgramFactory().createMgram(m_is);
        callbackClientListenerReceived(connection, m);
        
        try {
          handleVersion(m);
        }
        catch (EMgramVersionMismatch e) {
          cleanup(connection);
          // The broker's own mgram version is passed as the error info.
          connection.connectFailure(IErrorCodes.ERR_MG_VERS_MISMATCH,
              m.getVersion(), socket, (Throwable) e);
          return;
        }

        // Fault tolerance needs a broker session version of at least 27. An older broker fails the
        // connect with ERR_FAULT_TOLERANCE_UNSUPPORTED and no error info.
        byte incomingVer = m.getSessionVersion();
        if ((connection.isFaultToleranceEnabled())
          && incomingVer < 27)
        {
          cleanup(connection);
          connection.connectFailure(IErrorCodes.ERR_FAULT_TOLERANCE_UNSUPPORTED,0,
                          socket, (Throwable)null);
          return;
        }
        if (DEBUG) {
          debug("Incoming sessionVer = " + incomingVer);
        }

        // If the broker's session version is unsupported, the client answers with the newest
        // version it supports and leaves the broker to negotiate. Otherwise the connection
        // chooses, with the broker's version passed as both bounds; for example, an offer of 30
        // calls selectSessionVer(30, 30).
        if (!SessionConfig.isClientSessionVersionSupported(incomingVer)) {
          // in this case we defaulted back to the latest one supported,
          // so let broker try to negotiate with us
          m_brokerSessionVer =
              SessionConfig.getLatestSupportedClientSessionVers();
        }
        else {
          m_brokerSessionVer =
              connection.selectSessionVer(incomingVer, incomingVer);
        }
        // The sender must know the session version before the hello below is built and sent.
        m_context.getClientSender().setSessionVer(m_brokerSessionVer);

        if (DEBUG) {
          debug("Proposed sessionVer = " + m_brokerSessionVer);
        }

        // Create compression stream if both sides request it
        if (cf != null && m.isCompressionEnabled()){
        	// Both sides agreed, so the inflater is built over the wrapper's current inner stream
        	// and replaces it. Every outer layer, including any capture stream, now reads inflated
        	// data.
        	InputStream cis = cf.getInflaterInputStream(m_compressionStreamWrapper.getInputStream(), connection);
        	InputStream old = m_compressionStreamWrapper.setInputStream(cis);
        	if (DEBUG){
        		debug("Setting up compression for the listener" +
        				" - replacing " + old.getClass().getName() + " with " + cis.getClass().getName());
        	}
        }else{
        	// If either side left compression off, the connection's factory is reset and cf is
        	// cleared, so the sender's stream conversion below receives null.
        	connection.resetCompressionFactory();
        	cf = null;
        }
        
        // Adjust streams if requested by the Broker
        if (m.hasStreamVersion()) {
        	byte streamVersion = m.getStreamVersion();
        	byte streamFlags = m.getStreamFlags();
        	if (DEBUG) {
        		debug("ClientListener: Have version response:" +
        				" hasStreamVersion " + " streamVersion= "
        				+ streamVersion + " streamFlags= " + streamFlags);
        	}
        	// Both the receive side and the send side are switched to the broker's stream version
        	// and flags. The sender also gets the compression factory, which is null unless
        	// compression was agreed.
        	StreamFactory.setupSegmentedStream(m_socketStream, streamVersion, streamFlags,
        			m_context.getSocket(),
        			connection.getMaxRcvBufferSize(), connection.getMinRcvBufferSize(),
        			connection.getInitialRcvBufferSize());
        	m_context.getClientSender().convertStream(streamVersion,streamFlags,cf);
        	if (DEBUG) {
        		debug("ClientListener: Converted to segmented stream  streamVersion= "
        				+ streamVersion + " streamFlags= "
        				+ streamFlags);
        	}
        }
        else {
        	// no stream version in the response. We must
        	// make sure we are using the normal non-segmented stream
        	StreamFactory.setupSegmentedStream(
        			m_socketStream,
        			(byte)0,(byte)0,
        			m_context.getSocket(),
        			connection.getMaxRcvBufferSize(), connection.getMinRcvBufferSize(),
        			connection.getInitialRcvBufferSize());
        	
        	// A version and flags of zero select the normal non-segmented stream on both sides.
        	m_context.getClientSender().convertStream((byte)0,(byte)0,cf);
        }
      }
      catch (EMgramVersionMismatch e) {
        // say something
        if (DEBUG) {
          debug("received garbage from the broker");
        }

        // A mismatch raised while reading the first reply is reported as a dropped connection. A
        // mismatch from handleVersion is already caught inside and reported as
        // ERR_MG_VERS_MISMATCH.
        cleanup(connection);
        connection.connectFailure(IErrorCodes.ERR_CONNECTION_DROPPED,
                                  0, socket, e);
        return;
      }
      
      // Load balancing applies only to a fresh connect. While the connection is recovering, the
      // hello is built as a resume instead.
      boolean lb = connection.isLoadBalancingEnabled() && 
                     !connection.inRecoveryState();

      boolean ft = connection.isFaultToleranceEnabled();
      boolean resumed = connection.inRecoveryState();
      IMgram hello;

      // Load balancing, fault tolerance or resume each require the extended hello.
      if (lb || ft || resumed) {
        String cpref = null;
        String jmsClientID = null;
        String connectID = null;
        String localClientHost = null;
        ClientData cdata = connection.getClientData();
        ClientConnectParms cparms = null;

        // Connect parms are sent only to brokers at session version 27 or later. A clone is used,
        // so the resume and version changes below do not alter the connection's own parms.
        if (m_brokerSessionVer >= 27) {
          cparms = (ClientConnectParms) connection.getClientConnectParms().clone();
          if (resumed) {
            // A resume reuses the last socket id stored by an earlier successful connect and sends
            // a resume sequence number of 0.
            cparms.setResumeSocketId(connection.getLastSocketId());
            cparms.setClientResumeSeqNr(0);
          }
          if (m_brokerSessionVer < 31) {
            // Brokers below session version 31 get connect parms marked as version 1.
            cparms.setVersion((short)1);
          }
        }
        
        // Only load balancing sends the client preferences, JMS client id, application id and
        // local host name. If gathering them throws, the failure is logged only under DEBUG, and
        // any field not yet read stays null.
        if (lb && (cdata != null)) {
          cpref = cdata.getClientPreferences();
          try {
            jmsClientID = cdata.getClientID();
            connectID = connection.getApplicationId();
            // The id is cut at the last occurrence of the marker; for example,
            // "orders$CONNECTION$" becomes "orders".
            if ((connectID != null)
                  && connectID.endsWith("$CONNECTION$"))
                connectID = connectID.substring(0, connectID.lastIndexOf("$CONNECTION$"));
            localClientHost = ProgressInetAddress.getLocalHostName();
          }
          catch (Exception e) {
            if (DEBUG)
              debug("Exception when getting the extended client data "+
                    e.getMessage());
          }
        }

        hello = ClientConnectHandshaker.buildClientHello(m_brokerSessionVer,
                                                         ft, lb, resumed, 
                                                         cpref, jmsClientID, 
                                                         connectID, localClientHost, 
                                                         cparms);
      }
      else {
        // newer session versions also carry the connect parms
        if (m_brokerSessionVer >= 31) {
			// From session version 31 onward, the plain hello still carries a clone of the connect
			// parms, with fault tolerance, load balancing and resume all off.
			ClientConnectParms cparms = null;
			cparms = (ClientConnectParms) connection.getClientConnectParms()
					.clone();
			hello = ClientConnectHandshaker.buildClientHello(m_brokerSessionVer,false, false, false,null, null,null,null,cparms);
		}
        else {
          // Older brokers get the minimal hello built from the session version alone.
          hello = ClientConnectHandshaker.buildClientHello(m_brokerSessionVer);
        }
      }

      m_context.getClientSender().send(hello);
      // Blocks reading handshake mgrams and returns one of three things: a failover redirect, a
      // load-balancing redirect, or the ConnectData of a successful connect.
      Object o = connectLoop();
      
      // Get cipher suite information based cipher suite advertise
      m_pluggableCipherSuite = m_handshaker.getClientSideCipherSuiteInfo();  // Needed by client qop

      // For either redirect, this socket is cleaned up and the new broker URL is stored on the
      // connection before the failure is reported.
      if (o instanceof FailoverRedirectData) {
          FailoverRedirectData frd = (FailoverRedirectData) o;
          cleanup(connection);
          connection.setRedirectedHost(frd.getNewBrokerURL());
          connection.connectFailure(IErrorCodes.ERR_BROKER_FAILOVER_REDIRECTED, 0, socket, (Throwable)null);
          return;
      }
      
      
      if (o instanceof RedirectData) {
        RedirectData rd = (RedirectData) o;
        cleanup(connection);
        connection.setRedirectedHost(rd.getNewBrokerURL());
        connection.connectFailure(IErrorCodes.ERR_BROKER_REDIRECTED, 0, socket, null);
        return;
      }

      // Any other result is cast to ConnectData. Its socket id becomes both the current id and the
      // last id, and the last id is what a later resume hello sends.
      ConnectData        cd = (ConnectData) o;
      ClientSecurityContext csc = cd.getSecurityContext();

      connection.setSocketId(cd.getSocketId());
      connection.setLastSocketId(cd.getSocketId());

      //
      // encryption setup
      //
      if (csc.isSecurityEnabled() && m_pluggableCipherSuite == null) {
	  		EInvalidCipherSuiteException ex = new EInvalidCipherSuiteException(
	 		"Unable to get client side cipher suite information");
	 		throw ex;
      }
      // Both keys are derived from the handshaker's master secret, and the session key also uses
      // the negotiated key bits. They are stored on the security context, and setupSecurity later
      // copies them into other channels' contexts.
      if (csc.isQopSecurityEnabled()) {
        try {
    	  m_mp = AbstractCipherSuite.getNewMessageProtectionInstance(m_pluggableCipherSuite);

          // generate raw keys first
          byte[] masterSecret = m_handshaker.m_masterSecret;
          m_sessionKey =  m_mp.generateSessionKey(masterSecret, m_handshaker.m_keyBits);
          m_digestKey  =  m_mp.generateDigestKey(masterSecret);

          csc.setSessionKey(m_sessionKey);
          csc.setDigestKey(m_digestKey);

          // initialize the listener's message protection with the session key
          m_mp.init(2, m_sessionKey);

	  if (m_pluggableCipherSuite == null) {
              throw new NullPointerException("m_pluggableCipherSuite is null at " + ClientListener.class.getName() + ".listenerLoop()");
	  }

	  // For Sonic cipher suite
          if (m_pluggableCipherSuite.isSonicCipherSuite()) {
    	    // The sender receives a protection instance together with the same session key. The
    	    // suite's own flag decides whether the no-argument factory or the one built from the
    	    // pluggable suite is used.
    	    m_context.getClientSender().setupSecurity( AbstractCipherSuite.getNewMessageProtectionInstance( ),
                                                       m_sessionKey);
	  } 
	  // For Pluggable cipher suite
	  else {
    	    m_context.getClientSender().setupSecurity( AbstractCipherSuite.getNewMessageProtectionInstance(m_pluggableCipherSuite),
                                                       m_sessionKey);
	  }

          // create plug-able secure input stream (need different one for receive side)
    	  byte[] buffer = m_mp.isSonicCipherSuite() ? new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE] : null;
      
          // the secure input stream class is loaded by name
          String className = (m_mp.isSonicCipherSuite()) ? "progress.message.crypto.SecureInputStream" : "com.bradetec.security.pcs.PluggableSecureInputStream";
          // The secure input stream class is loaded by name using the same suite flag. Only one of
          // the two classes gets a preallocated IO_SECURITY_BUFFER_SIZE buffer; the other gets
          // null.
          Class sisClass = Class.forName(className);
          m_sis = (ISecureInputStream)sisClass.newInstance();
          // The secure stream is set up over m_is and reaches the converter through the mgram
          // properties in mainLoop. createMgram itself keeps reading m_is.
          m_sis.initSecureInputStream(m_is, m_mp, buffer);
        }
        catch (Exception e) {
          // Any failure during key or secure-stream setup is rethrown as EAssertFailure.
          throw new EAssertFailure(e);
        }
      }


      //
      // get connection connect response
      //
      
      IMgram m = createMgram();
      callbackClientListenerReceived(connection, m);


      // Holding the log stream's lock keeps the header line and the mgram dump together when other
      // threads are logging.
      if ((debugFlags & 1) > 0) {
        PrintStream log = SessionConfig.getLog();
        synchronized (log) {
          debug("RECEIVED Mgram:");
          m.dump();
        }
      }

      // only if we got the expected response do we continue.
      if (m.getType() != 0 || !m.isRequest()) {
        // After the handshake, the broker must send a type 0 request. Anything else fails the
        // connect with ERR_UNEXPECTED_MG.
        throw new EUnexpectedMgram(m);
      }


      // remove receive timeout
	  socket.setSoTimeout(0);
      // The handshake read timeout is cleared just before this, so mainLoop can block for as long
      // as it needs. connectSuccess receives the security context from ConnectData.
      connection.connectSuccess(csc);
      // The handshaker is no longer needed; its keys already sit in m_sessionKey, m_digestKey and
      // the security context.
      m_handshaker = null; // done with this
  } catch (EClientErrorMgramReceived e) {
      // The broker's own error code and error info from its error mgram are passed on to
      // connectFailure.
      IMgram m = e.getMgram();
      cleanup(connection);
      connection.connectFailure(m.getErrorHandle().getErrCode(),
                                m.getErrorHandle().getErrInfo(),
                                socket, e);
      return;
    }
    catch (EInauthenticBroker e) {
      // Every handshake failure first cleans up this channel, then reports its own error code,
      // then returns without entering mainLoop.
      logAndCleanup(connection, e);
      connection.connectFailure(IErrorCodes.ERR_INAUTHENTIC_BROKER, 0, socket, e);
      return;
    }
    catch (EInauthenticClient e) {
      logAndCleanup(connection, e);
      connection.connectFailure(IErrorCodes.ERR_INAUTHENTIC_CLIENT, 0, socket, e);
      return;
    }
    catch (EMgramVersionMismatch e) {
      if (DEBUG) {
        debug("got mgram version mismatch");
      }
      cleanup(connection);
      connection.connectFailure(IErrorCodes.ERR_MG_VERS_MISMATCH,
                                e.getVersion(), socket, e);
      return;
    }
    catch (EUnexpectedMgram e) {
      if (DEBUG) {
        debug("got unexpected mgram");
      }
      cleanup(connection);
      connection.connectFailure(IErrorCodes.ERR_UNEXPECTED_MG,
                                0, socket, e);
      return;
    }
    catch (EMgramFormatError e) {
      // generic
      if (DEBUG) {
        debug("got mgram format error");
      }
      cleanup(connection);
      connection.connectFailure(IErrorCodes.ERR_INVALID_MG_FORMAT,
                                0, socket, e);
      return;
    }
    catch (EChecksumValidationFailed e) {
      if (DEBUG) {
        debug("got ChecksumValidationFailed " + e);
      }
      cleanup(connection);
      connection.connectFailure(IErrorCodes.ERR_CONNECTION_DROPPED,
                                0, socket, e);
      return;
    }
    catch (SocketTimeoutException soex) {
      // report the connect timeout with its own error code
      cleanup(connection);
      connection.connectFailure(IErrorCodes.ERR_CONNECT_TIMEOUT,
                                0, socket, soex);
      return;  // exit run() for connect
    }
    catch (IOException e) {
      logAndCleanup(connection, e);
      connection.connectFailure(IErrorCodes.ERR_CONNECTION_DROPPED, 0, socket, e);
      return;
    }
	catch ( Exception e )
	{
      // Unexpected exceptions are logged as warnings, reported as ERR_UNEXPECTED_EXCEPTION, and
      // rethrown out of the thread.
      SessionConfig.logMessage( e,
                               SessionConfig.getLevelWarning() );
      cleanup(connection);
      connection.connectFailure(IErrorCodes.ERR_UNEXPECTED_EXCEPTION, 0, socket, e);
      throw e;
    }
    catch (Error e) {
      logAndCleanup(connection, e);
      connection.connectFailure(IErrorCodes.ERR_UNEXPECTED_EXCEPTION,
                                0, socket, e);
      throw e;
    }

    // it succeded, wait for what comes next
	try {
	  // Reached only after a successful connect. Every exit from mainLoop passes through the
	  // finally block below.
	  mainLoop();
	}
    catch (IOException e) {
      // *ANY* unexpected IO problem means that the connection is
      // gone now
      if (DEBUG) {
        SessionConfig.logMessage("caught " + e,
                                 SessionConfig.getLevelWarning());
      }
      // Any IO failure drops every channel and tells the parent ERR_CONNECTION_DROPPED.
      cleanupAll(true, e);
      if (DEBUG) {
        SessionConfig.logMessage("cleanup done, thread exiting",
                                 SessionConfig.getLevelInfo());
      }
      return;
    }
    catch (InterruptedException e) {
      if (DEBUG) {
        SessionConfig.logMessage("interrupted ", e,
                                 SessionConfig.getLevelWarning());
      }
      cleanupAll(true, e);
      return;
    }
    catch ( Exception e )
    {
    	if ( DEBUG ) SessionConfig.logMessage( e, SessionConfig.getLevelWarning() );
    	// Other exceptions, including format errors that mainLoop lets through, also drop every
    	// channel before being rethrown.
    	cleanupAll( true, e );
    	throw e;
    }
	catch (Error e) {
      if (DEBUG) {
        SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
      }
      // ThreadDeath sets stopped, so neither this block nor the finally cleans up, but the error
      // is still rethrown.
      if (e instanceof ThreadDeath) {
        // thread has been stopped: rethrow without cleanup
        stopped = true;
      }
      else {
        cleanupAll(true, e);
      }

      // and rethrow
      throw e;
    }
    finally {
      // Runs after every exit except ThreadDeath, including after a catch above has already
      // dropped everything. With dropAll false it cleans each remaining channel again but never
      // calls socketDropped.
      if (!stopped) {
        // normal cleanup each time
        cleanupAll(false, null);
      }
    }
  } // listenLoop

  /**
   * Cleans up the given connection's channel through cleanup.
   */
  private <T0 extends Throwable> void logAndCleanup(Connection connection, T0 e) {
	  cleanup(connection);
  }

  /**
   * Initialize the message converter for the given version.  If the message
   * converter doesn't support the given Mgram version, throw
   * EUnsupportedMgramException.
   */
  private void initializeConverter(byte version)
      throws EUnsupportedMgramException {
    // If no converter exists for the version, getMgramConverter throws first, so neither the
    // converter nor the sender's mgram version changes. Otherwise both directions switch to the
    // same version.
    m_converter = MgramFactory.getMgramConverter(version);
    m_context.getClientSender().setMgramVersion(version);
  }

  /**
   * handle Version mgram and set up the converter for its version
   */
  private void handleVersion(IMgram m)
      throws EMgramVersionMismatch {

    // Example: a version 26 reply that carries session version 25 is treated as version 25.
    // Outside the broker, anything but 26 is then rejected, so that case is rejected too. Inside
    // the broker, any version of 24 or more that has a converter is accepted.
    byte version = m.getVersion();

    // treat version 26 as 25 if the session ver is 25
    if(version == 26 &&
       m.getSessionVersion() == 25 ){
      version = 25;
    }
    
    if (!SessionConfig.IN_BROKER && version != 26) {
      throw new EMgramVersionMismatch(version);
    }

   // Versions below 24 never get a converter.
   if (version >= 24) {
        // update the mgram version if we have a converter for it.
        try {
          initializeConverter(version);
        }
        catch (EUnsupportedMgramException e) {
          throw new EMgramVersionMismatch(version);
        }
    }
    else {
      throw new EMgramVersionMismatch(version);
    }
  }


  /**
   * Cleanup code to call if the socket gets dropped unexpectedly.
   */
  private synchronized boolean cleanup(Connection connection)
  {
    // Same as a cleanup that is not part of a reconnect.
    return cleanup(connection,false);
  } // cleanup

  /**
   * Kills the channel on the sender and clears it from both channel tables. The shared socket is
   * closed only when the sender reports that no channel is still alive, and errors from the close
   * are ignored. The result tells mainLoop whether to keep reading.
   */
  private synchronized boolean cleanup(Connection connection, boolean fromErrorThatCausesReconnect) {
    int channel = connection.getChannel();
    boolean stillAlive =
        m_context.getClientSender().kill(false, channel, fromErrorThatCausesReconnect);
    
    removeChannel(channel);
    
    // it's possible that some other sockets are still alive
    // in this case don't nuke parent socket
    if  ( !stillAlive ){
		try {
	        // close down the socket on your way out
			m_context.getSocket().close();
		}
		catch (Exception e) {
		}
    }
    return stillAlive;
  }


  /** cleanup all the connections */
  private void cleanupAll(boolean dropAll, Throwable e) {
    // This default reports ERR_CONNECTION_DROPPED with no error info.
    cleanupAll(dropAll, IErrorCodes.ERR_CONNECTION_DROPPED, 0, e);
  }
  private void cleanupAll(boolean dropAll, int errCode, int errInfo,
      Throwable e) {
    synchronized (m_connections) {
      AutoVec cloned = new AutoVec();
      // copy the connections while synchronized so cleanup can
      // modify m_connections safely
      for (int i = 0; i < m_connections.size(); i++) {
        Object o = m_connections.elementAt(i);
        if (o != null) {
          cloned.setElementAt(o, i);
        }
      }

      Enumeration enu = cloned.elements();
      // The parent is read from slot 0 before any cleanup clears that slot, so it can still be
      // notified at the end.
      Connection parent = (Connection) m_connections.elementAt(0);

      while (enu.hasMoreElements()) {
        Connection con = (Connection) enu.nextElement();
        if (con == null)
          continue;
        // The reconnect flag passed to cleanup is true only when everything is being dropped and
        // there is a parent to tell.
        cleanup(con, dropAll && (parent != null));
      }

      // notify the parent last, after the other connections
      // have been cleaned up
      if (dropAll && (parent != null)) {
        parent.socketDropped(errCode, errInfo, m_context, e);
      }
    }
  }

  /**
   * main connection communication loop.  establish connection
   */
  private Object connectLoop()
      throws EClientErrorMgramReceived, EInauthenticClient,
      EIntegrityCompromised,EMgramVersionMismatch, EUnexpectedMgram, EMgramFormatError, IOException {

    Connection connection = m_parentConnection;

    // A new handshaker is created for each connect attempt. listenerLoop reads its cipher suite,
    // master secret and key bits after this method returns.
    m_handshaker = new ClientConnectHandshaker(connection);
    
    m_handshaker.setAuthenticationSPIEnabled(connection.isAuthenticationSPIEnabled());

    // Brokers at session version 25 or later send a failover status first, except on the admin
    // connection. Mgrams are read until that notification arrives; pings are answered, an error
    // mgram aborts, and other types are ignored.
    boolean expectsFailoverNotification =
            (m_brokerSessionVer >= 25) &&
            (connection != Connection.getAdminConnection());
    if (expectsFailoverNotification) {
        //not yet synchronized with FailoverStatusNotification from broker
        boolean gotFailoverNotification = false;

        while (!gotFailoverNotification) {
            IMgram m = createMgram();
            callbackClientListenerReceived(connection, m);

            switch (m.getType()) {
                case -1:
                    // broker does not want us
                    throw new EClientErrorMgramReceived(m);

                case 0:
                    handlePing(m, connection);
                    break;

                case 21:
                    ConnectionFailoverStateManager fsh =
                                    connection.getConnectionFailoverStateManager();
                    fsh.update(m.getFailoverStatusNotificationHandle());
                    ConnectionFailoverStatus fs = fsh.getConnectionFailoverStatus();
                    // When standby connects are not allowed and the local state is none of 1, 2 or
                    // 3, the connect is redirected to the first standby URL.
                    if (    !connection.standbyBrokerConnectAllowed()
                            && fs.getLocalState() != 2
                            && fs.getLocalState() != 3
                            && fs.getLocalState() != 1) {
                        //not allow to stay on this standby broker
                        String [] standbyChoices = fs.getStandbyURLs();
                        return new FailoverRedirectData(standbyChoices[0]);
                    }
                    gotFailoverNotification = true;
                    break;
             
                default:
                    break;

            }
        }
    }
    // With load balancing, the broker's next type 1 mgram goes to the handshaker. If it yields a
    // new broker URL, a redirect is returned; otherwise the handshake continues on this broker.
    if (connection.isLoadBalancingEnabled()) {
      boolean gotLBResponse = false;
      while (!gotLBResponse) {
        IMgram m = createMgram();
        callbackClientListenerReceived(connection, m);

        switch (m.getType()) {
          case 0 :
            handlePing(m, connection);
            break;

          case 1 :
            m_handshaker.handleConnectMgram(m);
            String newBrokerURL = m_handshaker.m_newBrokerURL;

            if (newBrokerURL != null) {
              return new RedirectData(newBrokerURL);
            }
            gotLBResponse = true;
            break;
             
          default :
            break;
        }
      }
    }
    // Starts the client side of the connect exchange; the loop below processes the broker's
    // replies.
    m_handshaker.connectClient(true, false);

    // Type 1 mgrams feed the handshaker until it reports done, and the next type 1 must be a
    // success mgram. Its decoded ConnectData is returned after the broker connect parms and
    // product version are stored on the connection. Any type other than pings and errors fails
    // with EUnexpectedMgram.
    while (true) {
      IMgram m = createMgram();
      callbackClientListenerReceived(connection, m);

      switch (m.getType()) {
      case -1:
        throw new EClientErrorMgramReceived(m);

      case 0:
        handlePing(m, connection);
        break;

      case 1: {
          if (!m_handshaker.isDone()) {
            m_handshaker.handleConnectMgram(m);
            continue;
          }

          if (ClientConnectHandshaker.isConnectSuccessMgram(m)) {
            ConnectData rv = m_handshaker.decodeSuccessMgram(m, m_brokerSessionVer);
            
        	BrokerConnectParms bcp =  m_handshaker.getBrokerConnectParms();
            connection.setBrokerConnectParms(bcp);
            
            // Set broker version in connection info (for version-dependent behaviors)
        	connection.setPartnerProductVersion(bcp.getProductVersion());
        	
            return rv;
          }

          throw new EUnexpectedMgram(m);
        }
      default:
        throw new EUnexpectedMgram(m);
      }
    }
  }

  private void callbackClientListenerReceived(Connection connection,
      IMgram m) {
    // Callbacks happen only when CALLBACK is set, and each one passes the connection and the mgram
    // just read.
    if (CALLBACK) {
      callback("ClientListener",
               0,
               new Object[]
               {connection, m});
    }
  }


  /** envelope currently being dispatched */
  private Envelope m_tempEnv = null;

  private final IMgram createMgram()
      throws EMgramVersionMismatch,
      IOException, EMgramFormatError {

    // handleVersion must have run first, since m_converter is set only there.
    IMgram m = m_converter.createMgram(m_is);

    // The trace line always names the parent connection from slot 0, whatever channel the mgram
    // belongs to.
    if (m_cb != null) {
      // Print basic information about the mgram: type & delivery method
      m_cb.annotate(MgramTrace.diagnosticString("", 
              (Connection)m_connections.elementAt(0), m));
    }
    return m;
  }

  private void mainLoop()
      throws IOException, InterruptedException, EMgramFormatError {

    boolean stay_in_loop = true;
    Connection connection = null;

    // Set up properties for message converter. 
    Hashtable mgramProperties = new Hashtable();
    // Only values that exist are added, because Hashtable rejects null values. The secure stream
    // and protection exist only after QOP setup, and the security context only if the parent has
    // one.
    if (m_sis != null) {
      mgramProperties.put(MgramConstants.SECURE_INPUT_STREAM,m_sis);
    }
    if (m_mp != null) {
      mgramProperties.put(MgramConstants.MESSAGE_PROTECTION,m_mp);
    }

    ClientSecurityContext csc = m_parentConnection.getSecurityContext();
    if (csc != null) {
        mgramProperties.put(MgramConstants.CLIENT_SECURITY_CONTEXT, csc);
    }

    // The TTE_TTL_CONVERT property is always set to true.
    mgramProperties.put(MgramConstants.TTE_TTL_CONVERT, new Boolean(true));

    // The converter receives these properties before the first mgram of the main loop is read.
    m_converter.initializeConverter( mgramProperties );


    // keep going even if connection is lost
    while (stay_in_loop) {
      try {
        // get top level mgram.
        m_mgram = null;
        m_mgram = createMgram(); // this call blocks!
        // Each mgram goes to the connection registered for its channel number. If that slot is
        // empty, the mgram is dropped and the next one is read.
        connection = (Connection) m_connections.elementAt(m_mgram.getChannel());

        if (connection == null) {
          continue;
        }

        // we got something, so connection is ok.
        if(m_pingStarted){
          // The pending ping is cleared only while setPingState has turned pinging on, and it is
          // the target connection's sender that is cleared.
          connection.getClientSender().clearPing();
        }

        callbackClientListenerReceived(connection, m_mgram);

        switch (m_mgram.getType()) {
          case -1:
            if (DIAG_MGRAM_HISTORY) {
              dumpSenderHistory();
            }
            // The EClientErrorMgramReceived catch below drops every channel for an error on
            // channel 0, but only this channel otherwise.
            throw new EClientErrorMgramReceived(m_mgram);
          case 0:
            handlePing(m_mgram, connection);
            break;
          case 1:
            throw new EUnexpectedMgram(m_mgram);
          case 2:
          case 12:{
            // Type 2 and 12 mgrams are wrapped in an Envelope and dispatched through the channel's
            // message sorter.
            handleNormal(m_mgram, connection);
            m_mgram = null; // owned by the receiver now
            break;
          }
          case 25:{
            // Operation mgrams are handled by their operation type in handleOperation.
            handleOperation(m_mgram, connection);
            m_mgram = null; // owned by the receiver now
            break;
          }

          case 3:
            // Types 3, 14 and 20 all go to ackReceived, and types 5, 16 and 22 all call
            // pauseIfMark.
            connection.ackReceived(m_mgram);
            break;
          case 14:
            connection.ackReceived(m_mgram);
            break;
          case 20:
            connection.ackReceived(m_mgram);
            break;
          case 5:
            connection.pauseIfMark();
            break;
          case 16:
            connection.pauseIfMark();
            break;
          case 22:
            connection.pauseIfMark();
            break;
          case 6:
            connection.flowControlMgramReceived(m_mgram);
            break;
          case 7:
            // Types 7 and 8 are accepted only as replies. A request of either type drops this
            // channel through the EUnexpectedMgram catch.
            if (!m_mgram.isReply()) {
              throw new EUnexpectedMgram(m_mgram);
            }
            connection.disconnectReply();
            break;
          case 8:
            if (!m_mgram.isReply()) {
              // txns each have to get a response
              throw new EUnexpectedMgram(m_mgram);
            }
           connection.txnReplyReceived(m_mgram);
           break;
        case 18 : {
            // Types 18, 19 and 37 all go to the connection's PTP flow-control handler.
            IPTPFlowControlHandler fch = connection.getConnectionInfo().getPTPFlowControlHandler();
            fch.handlePTPFlowControlMgram(m_mgram);
            break;
          }

        case 19 : {
            IPTPFlowControlHandler fch = connection.getConnectionInfo().getPTPFlowControlHandler();
            fch.handlePTPFlowControlMgram(m_mgram);
            break;
          }

        case 37 : {
            IPTPFlowControlHandler fch = connection.getConnectionInfo().getPTPFlowControlHandler();
            fch.handlePTPFlowControlMgram(m_mgram);
            break;
          }

        case 32: {
            connection.connectionSyncReceived(m_mgram);
            break;
         }

        case 33: {
            connection.windowAckReceived(m_mgram);
            break;
         }

        case 23: {
            connection.idrReceived(m_mgram);
            break;
         }
          
          case 27: {
            // A batch mgram is expanded into its sub-mgrams, each dispatched separately in
            // handleBatch.
            handleBatch(m_mgram);
            break;          
          }
  
            default:{
            // Unknown types drop this channel as an invalid format.
            throw new EUnexpectedMgram(m_mgram);
          }
        } // switch

      }
      catch (EIntegrityCompromised ic) {
        // drop the connection
        if (DEBUG) {
          SessionConfig.logMessage(ic, SessionConfig.getLevelWarning());
        }
        // On an integrity failure, the local history is dumped without asking the broker for its
        // own dump. The broker is then sent ERR_INTEGRITY_FAILED on this channel before the
        // channel is cleaned up.
        handleMgramCorruption(false);
        if (connection == null) {
            throw new NullPointerException("'Connection connection' is null at " + ClientListener.class.getName() + ".mainLoop()");
        }
        connection.getClientSender().send(
          MgramFactory.getMgramFactory().buildErrorMgram(IErrorCodes.ERR_INTEGRITY_FAILED,
            0, null, connection.getChannel()));
        // The loop continues only while cleanup reports that other channels are still alive on the
        // socket.
        stay_in_loop = cleanup(connection);
        connection.connectionDropped(IErrorCodes.ERR_INTEGRITY_FAILED, 0);
        continue;
      }
      catch (EMgramFormatError e) {
        // Format errors are not recovered here. After the dump, which also asks the broker to
        // dump, the error leaves mainLoop, and listenerLoop's handlers drop every channel.
        handleMgramCorruption(true);
        throw e;
      }
      catch (EClientErrorMgramReceived e) {
        if (DEBUG) {
          SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
        if (connection == null) {
        	throw new NullPointerException("'Connection connection' is null at " + ClientListener.class.getName() + ".mainLoop()");
        }
        // Example: a broker error of ERR_UNEXPECTED_MG on channel 0 reaches the parent as
        // ERR_CONNECTION_DROPPED. Other codes on channel 0 pass through unchanged.
        if( connection.getChannel() == 0){
          // an error on channel 0 drops all channels
          int errCode = e.getMgram().getErrorHandle().getErrCode();
          if(errCode == IErrorCodes.ERR_UNEXPECTED_MG ||
             errCode == IErrorCodes.ERR_INVALID_MG_FORMAT){
            errCode = IErrorCodes.ERR_CONNECTION_DROPPED; 
          }
          cleanupAll(true, errCode, 0, e);

          stay_in_loop = false;
          break;
        }
        // On any other channel, only that channel is dropped, and it is reported as
        // ERR_INVALID_MG_FORMAT whatever code the broker sent.
        stay_in_loop = cleanup(connection);
        connection.connectionDropped(IErrorCodes.ERR_INVALID_MG_FORMAT, 0);
        continue;
      }
      catch (EUnexpectedMgram e) {
        if (DEBUG) {
          SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
        // bring down connection 
        handleMgramCorruption(true);
        // Unlike the integrity case, the broker is asked to dump its history before this channel
        // is dropped.
        stay_in_loop = cleanup(connection);
        if (connection == null) {
            throw new NullPointerException("'Connection connection' is null at " + ClientListener.class.getName() + ".mainLoop()");
        }
        connection.connectionDropped(IErrorCodes.ERR_INVALID_MG_FORMAT, 0);
        continue;
      }
      catch (EChecksumValidationFailed ex) {
        if (DEBUG) {
           SessionConfig.logMessage(ex, SessionConfig.getLevelWarning());
        }
        // A checksum failure drops every channel and ends the loop instead of continuing with the
        // other channels.
        handleMgramCorruption(true);
        cleanupAll(true, IErrorCodes.ERR_CONNECTION_DROPPED, 0, ex);
        stay_in_loop = false;
        if (DEBUG) {
          debug("ERR_CHECKSUM_VALIDATION_FAILED; exiting");
        }
        break;
      }
    } // while

  } // mainLoop

  private void handleNormal(IMgram mgram, Connection connection)
	throws EMgramFormatError, InterruptedException, ESecurityGeneralException
  {
	  // The sorter is looked up by the mgram's own channel, while the envelope is bound to the
	  // given connection. m_tempEnv holds the envelope only while it is being dispatched, and a
	  // malformed UTF string becomes EMgramFormatError.
	  MessageSorter msgSorter = (MessageSorter) m_msgSorters.elementAt(mgram.getChannel());
	  try {
		  m_tempEnv = new Envelope(mgram, true, connection, m_mp);
		  m_tempEnv.setAckCommitListener(connection.getConnectionInfo());
		  msgSorter.dispatchRemoteEnv(m_tempEnv);
		  m_tempEnv = null;
	  }
	  catch (UTFDataFormatException e) {
		  throw new EMgramFormatError(prAccessor.getString("STR002"));
	  }
  }

  private void handleBatch(IMgram m)
  	throws EMgramFormatError, InterruptedException, IOException
  {
	if(CALLBACK){
	  callback("Batch received", 1, null);
	}
		
	// The batch is synced before its sub-mgram list is read. A missing or empty list dispatches
	// nothing.
	m.getBatchHandle().syncBatch();
	LinkedList mgrams = m.getOperationHandle().getMgramList();
	boolean isAtomic = m.getBatchHandle().isAtomic();
		
  	if (mgrams == null || mgrams.isEmpty())
	  return;

	// The loop below finds the last sub-mgram by reference comparison.
	IMgram lastMgram = (IMgram) mgrams.getLast();
	
	int totalSize = 0;
	Connection connection = (Connection) m_connections.elementAt(m.getChannel());
	MessageSorter msgSorter = (MessageSorter) m_msgSorters.elementAt(m.getChannel());
	String senderID = null;

	// The sender's JMSXUserID from the batch's sideband data is copied onto every sub-mgram.
	if (m.hasSidebandData())
		senderID = (String) m.getSidebandData().getProperties().get("JMSXUserID");

	Iterator iter = mgrams.iterator();
	for (;iter.hasNext();) {
	  IMgram subMgram = (IMgram) iter.next();
	  Envelope subEnv;

	  // Re-set the userID that was copied to the batch parent mgram, if present.
	  if (senderID != null)
		copyJMSXUserIDIfNecessary(senderID, m, subMgram);

	  // Every mgram except the last is dispatched on its own envelope
	  if (subMgram != lastMgram) {
		// In an atomic batch, every sub-mgram before the last is made reliable. Only the last
		// takes the batch's guaranteed tracking number, and only when the batch itself is
		// guaranteed.
		if (isAtomic) {
			subMgram.setReliable();
		}      	
	    // Earlier envelopes are built with an extra 0 argument and add their trueLength to the
	    // running total.
	    subEnv = new Envelope(subMgram, true, connection, m_mp, 0);
	    totalSize += subEnv.trueLength();
	    subEnv.setAckCommitListener(connection.getConnectionInfo());
	    msgSorter.dispatchRemoteEnv(subEnv);
	  }
	  else {
		if (isAtomic && m.isGuarenteed()) {
	       subMgram.setGuarenteed(m.getGuarenteedTrackingNum());  	
		}    	  
	    subEnv = new Envelope(subMgram, true, connection, m_mp);
	    // Example: earlier envelopes with trueLength 100 and 150 and a last envelope of length 50
	    // give the last envelope an overridden length of 300.
	    totalSize += subEnv.length();
	    // the last envelope carries the length of the whole batch
	    subEnv.overrideLength(totalSize);
	    subEnv.setAckCommitListener(connection.getConnectionInfo());
	    msgSorter.dispatchRemoteEnv(subEnv);
	  }
	}
	
	// The pending mgram is cleared here as well, because mainLoop does not clear it for batches.
	m_mgram = null;
  }


  /**
   * Copies the batch's JMSXUserID into the sideband properties of the
   * given sub-mgram.
   */
  private void copyJMSXUserIDIfNecessary(String senderID, IMgram batchMgram, IMgram subMgram) {
    // Don't bother if the sender has not provided the JMSXUserID.
    if (senderID == null)
      return;

    // Creates sideband data if it is missing, adds the user id, and stores the table back through
    // setProperties. This replaces any JMSXUserID the sub-mgram already had.
    subMgram.createSidebandDataIfNeeded();

    Hashtable table = subMgram.getSidebandData().getProperties();
    table.put("JMSXUserID", senderID);
    subMgram.getSidebandData().setProperties(table);

    if (DEBUG)
      debug("copyJMSXUserIDIfNecessary: copy userID for SubMgram, subject = " +
            batchMgram.getSubject() + " userid= " + senderID);
  }


  private void handleOperation(IMgram opMgram, Connection connection)
  	throws EMgramFormatError, InterruptedException,
  	            ESecurityGeneralException
	{
		// Dispatches on the operation type carried in the operation handle; an unknown type throws
		// EAssertFailure.
		switch(opMgram.getOperationHandle().getOperationType()) {
				
			case 30:{					
				try {
					// The rejection goes to the connection found by channel, but the envelope for
					// the first embedded mgram is built with the connection passed in. The payload
					// holds a boolean, an optional UTF message, then an int code; for example,
					// false then 7 gives an empty message and code 7.
					Connection c = (Connection)m_connections.elementAt(opMgram.getChannel());
					if(c != null){
						Envelope e = new Envelope((IMgram)opMgram.getOperationHandle().getMgramList().getFirst(),
																	true, connection, m_mp);
	
						ObjectInput di = opMgram.getPayloadInputStreamHandle();
				        
						String errorMsg = "";
				        if(di.readBoolean()){
						    errorMsg = di.readUTF();
				        }
				        int errorCode = di.readInt();
			            c.handleRejection(e,errorCode, errorMsg);
					}
				}
				catch (UTFDataFormatException e) {
                  throw new EMgramFormatError(prAccessor.getString
                        ("STR002"));
                }
				catch (IOException ioe) {
				  // Any IO failure while reading the payload becomes a format error.
				  throw createEMGramFormatError(ioe);
				}		
			   break;
			}		
			
			case 25:{      
				/*
				 * The embedded mgram is kept guaranteed if the wrapper is
				 * guaranteed, otherwise it is made reliable.
				 */
				IMgram mgram = (IMgram)opMgram.getOperationHandle().getMgramList().getFirst();
				if (mgram != null) {
					if (opMgram.isGuarenteed()) {
						mgram.setGuarenteed(opMgram.getGuarenteedTrackingNum());
				    }
				    else {
					    mgram.setReliable();
				    }				    
	                handleNormal(mgram,connection);
				}
				else {
					throw new EAssertFailure("Missing embedded mgram in WRAPPED_GUAR_FORMAT_MGRAM");
				}
			    break;
			}
			case 26:{
			   
		    	   Connection c = (Connection)m_connections.elementAt(opMgram.getChannel());
					if(c != null){
						// Updates the QOP cache of the connection registered for this channel;
						// nothing happens when that slot is empty.
						c.getQopCache().handleUpdate(opMgram);
					}				
				break;
			}
			case 31: {
				ObjectInput di = opMgram.getPayloadInputStreamHandle();
				short type = -1;
				try {
					// The diagnostic operation starts with a short subtype. Only 0 is recognised,
					// and it dumps this side's sender history, not the listener's.
					type = di.readShort();
				}
				catch (IOException ioe) {
				  throw createEMGramFormatError(ioe);
				}
				switch (type) {
					case 0:
						String appid = m_parentConnection.getApplicationId();
						SessionConfig.logMessage("Received request to dump sender mgram history for " + appid, SessionConfig.WARNING);
						dumpSenderHistory();
						break;
					default:
						SessionConfig.logMessage("Received unrecognized diagnositc mgram operation: " + type, SessionConfig.WARNING);
						break;
				}
				break;
			}

			default: 
				throw new EAssertFailure("Unknown Operation Type: " + opMgram.getOperationHandle().getOperationType());
		}
	}

  private static EMgramFormatError createEMGramFormatError(IOException ioe) {
    // Wraps an IOException from payload reading as a format error and keeps the original as its
    // cause.
    EMgramFormatError e = new EMgramFormatError(prAccessor.getString("STR074"));
    e.initCause(ioe);
    return e;
  }

  /**
   * PING logic: answer ping requests and complete the publication
   * matching a ping reply
   */
  private void handlePing(IMgram m, Connection connection)
      throws EUnexpectedMgram {

    // A ping request is answered on the connection's sender with a reply built from the request.
    if (m.isRequest()) {
      connection.getClientSender()
          .send(MgramFactory.getMgramFactory().buildPingReply(m));
    }
    else if (m.isReply()) {
      // The reply body starts with a long tracking number at offset 0, which is used to find the
      // job registered on the connection.
      long tracking = ArrayUtil.readLong(m.getRawBody(), 0);
      if (DEBUG) {
        debug("ping response tracking number is " + tracking);
      }
      // removing job
      Job j = connection.removeJob(tracking);

      // no job is registered for this tracking number
      if (j == null) {
        return;
      }

      // only publications are completed by a ping reply
      if (! (j instanceof Publication)) {
        // keep it in the connection
        connection.addJob(tracking, j);
        return;
      }

      // we're done for this one
      j.setStatus(Job.SUCCESS);
    }
    else {
      // A ping that is neither a request nor a reply is rejected.
      throw new EUnexpectedMgram(m);
    }
  }
  
  /**
   * Copies the keys derived in listenerLoop into another security context. Before QOP setup has
   * run, both keys are still null.
   */
  public void setupSecurity(ClientSecurityContext csc, int channel) {
	  try {
		csc.setSessionKey(m_sessionKey);
		csc.setDigestKey(m_digestKey);
	  } catch (Exception e) {
		  throw new EAssertFailure(e);
	  }
  }

  /**
   * called when ping starts/stops
   */
  public void setPingState(boolean newState) {

    // mainLoop reads this to decide whether incoming mgrams clear the sender's pending ping.
    m_pingStarted = newState;
  }

  /**
   * generate an appropriate thread name for this object
   */
  public void setThreadName() {
    // Falls back to a fixed placeholder if the broker URL cannot be read, ignoring any throwable.
    String brokerUrl = "url unavailable";
    try {
      brokerUrl = m_parentConnection.getBrokerURL();
    }
    catch (Throwable t) {
    }

    String threadName = THREAD_NAME_PREFIX + " " + m_parentConnection;

    if (m_parentConnection != Connection.getAdminConnection()) {
        threadName += " (" + brokerUrl + ")";
    }

    if (DebugState.GLOBAL_DEBUG_ON)
        debugName(threadName);

    try {
        // A SecurityException from renaming is ignored, and the thread keeps its previous name.
        setName(threadName);
    }
    catch (SecurityException ex) {
    }
  }

  /**
    * Does the necessary logic when an error occurs with the content in the mgram stream
    */
  private final void handleMgramCorruption(boolean requestPeerDump) 
  { 
	  // Does nothing unless capture is on. The local dump always happens, but the broker is asked
	  // to dump only when requested, when a parent exists, and when the broker session version is
	  // at least 30.
	  if (DIAG_MGRAM_HISTORY) {
		  dumpMgramHistory();
		  if (requestPeerDump) {
		  	Connection c = (Connection)m_connections.elementAt(0);
		  	if (c != null && m_brokerSessionVer >= 30) {
		  		c.getClientSender().send(MgramFactory.getMgramFactory().buildDiagnosticOpMgram((short) 0, 0));
		  		//  Give the broker a chance to do its dump by waiting a bit before
                // taking action
			    try {
			      Thread.currentThread();
			      // The one-second pause blocks the listener thread, so no mgrams are read until
			      // it ends or is interrupted.
			      Thread.sleep(1000);
			    }
			    catch (InterruptedException ie) {
				  // restore interrupted status
			      Thread.currentThread().interrupt(); 
			    }				  
		  
		  	}
		  } 

	  }
  }
  
  private final void dumpMgramHistory() {
	  // Only a stream that implements IDumpable can be dumped; the security context's dump comes
	  // first, and the result is logged as SEVERE. Otherwise only the stream's identity is logged.
	  if (m_is instanceof IDumpable) {
		  StringBuffer buf = new StringBuffer();
		  buf.append("Listener History Dump\n");
		  ClientSecurityContext csc = m_parentConnection.getSecurityContext();
		  if (csc != null)
			csc.dump(buf);
		  ((IDumpable)m_is).dump(buf);
		  SessionConfig.logMessage(buf.toString(), SessionConfig.SEVERE);
	  }
	  else
		SessionConfig.logMessage("Listener input stream is not dumpable: " + m_is, SessionConfig.SEVERE);
  }
  
  private final void dumpSenderHistory() {
	  // Asks this context's sender, if there is one, to dump its own outgoing mgram history.
	  ClientSender sender = m_context.getClientSender();
	  if (sender != null)
		sender.dumpMgramHistory();
  }  
}
