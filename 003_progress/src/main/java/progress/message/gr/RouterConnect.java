package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Cipher;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.AddrUtil;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.client.Credentials;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENotConnected;
import progress.message.crypto.DES;
import progress.message.crypto.SHA;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.security.cert.X509Certificate;
import progress.message.util.DebugState;
import progress.message.util.Hex;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.NegotiatedConnectParms;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SecurityConfig;
import progress.message.zclient.Session;

/**
 * Client connection to a remote broker that convert() turns into a routing connection on the same
 * socket. m_waitingForConvertResponse, m_connectionFailed and m_gax are shared with
 * connDroppedIBHook and pauseIfMark, so they are set under this object's monitor.
 */
final class RouterConnect extends Connection {
    private boolean m_waitingForConvertResponse = false;

    private boolean m_connectionFailed = false;

    private AgentRegistrar m_reg = null;

    /**
     * The RemoteBroker that this connection represents.
     */
    private RemoteBroker m_remote = null;

    /**
     * Reference to our associated RouteManager
     */
    private RouterManager m_rtmgr = null;

    /**
     * The time to wait for the response to the $SYS.GR.CONVERT message.
     */
    public static final int CONVERT_TIMEOUT = 60;

    /**
     * A helper object that performs the client-side part of the guaranteed-quality
     * connect protocol. Set to non-null prior to starting the exchange in an attempt
     * to convert this connection.
     */
    private GuarAckExchanger m_gax = null;

    /* Use SimpleDateFormat from ThreadLocal storage */
    private static final ThreadLocal<SimpleDateFormat> DATE_PARSER_THREAD_LOCAL = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // SimpleDateFormat keeps mutable state, so each thread gets its own instance. "kk"
            // gives hours 1 to 24, not 0 to 23.
            return new SimpleDateFormat("yy/MM/dd kk:mm:ss");
        }
    };

    /**
     * Constructs a connection to the remote broker, using the remote broker
     * connect timeout from the configuration.
     */
    RouterConnect(AgentRegistrar reg, RouterManager routeMgr, RemoteBroker remote, String userid, String password) 
            throws EInvalidApplicationId, EDefaultHandlerNotSet, EInvalidUserId, EGeneralException {
        // The superclass needs a message handler at construction; TempMessageHandler drops every
        // message it receives.
        super(RouterManager.getLocalRouterAppID(), new Credentials(userid, password),
                new TempMessageHandler()); // use a temporary handler which will be fixed in the listener
        if (DebugState.GLOBAL_DEBUG_ON) {
            this.debugName("RouterConnect");
        }
        m_reg = reg;
        m_rtmgr = routeMgr;
        
        Hashtable props = new Hashtable();
        Config.getConnectionProperties(props);
        setProperties(props);

        m_remote = remote;
        // set up timeouts
        this.setSocketConnectTimeout(Config.REMOTE_BROKER_CONNECT_TIMEOUT*1000);
        this.setConnectTimeout(Config.REMOTE_BROKER_CONNECT_TIMEOUT);
    }

    /**
     * Authenticates the remote broker and converts this connection into a
     * routing connection to it.
     * 
     * @param timeout the timeout for the $SYS.GR.CONVERT requests
     */
    RemoteBroker convert(int timeout) throws ENotConnected, EGeneralException {
        if (DEBUG) {
            debug("Starting conversion...");
        }
        // save the old remote broker in case it is currently registered 
        RemoteBroker old_remote;
        String reverseUrl;
        String ftPeerReverseUrl;
        int remoteSessionVer;

        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();

        // m_remote is replaced by the result of register below. The old value is kept because the
        // idle timeout of the new connection is read from it.
        old_remote = m_remote;
        
        reverseUrl = getReverseUrl();
        ftPeerReverseUrl = getFtPeerReverseUrl();

        remoteSessionVer = getBrokerSessionVer();
        if (DEBUG) {
            debug(m_remote.toString() + " SESSION_VER = " + remoteSessionVer);
        }
        
        if (DEBUG) {
            debug("Building BEGIN request - NODE: " + Config.ROUTING_NODE_NAME
                    + ", BROKER:" + Config.BROKER_NAME + ", LURL:" 
                    + reverseUrl + ", FTPeerULR: " + ftPeerReverseUrl);
        }
        
        Label local = new Label();
        // This label carries both CONVERT requests, so both have a route limit of 1.
        local.setRouteLimit(1);

        Message msg = new Message("$SYS.GR.CONVERT");
        // Leading byte 1 marks the BEGIN request; the challenge request below uses 3. The fields
        // after it must stay in the order the remote side reads them.
        msg.write((byte) 1);
        String subjectCommonName = null;

        try {
            msg.writeUTF(Config.ROUTING_NODE_NAME);
            msg.writeUTF(Config.BROKER_NAME);
            msg.writeUTF(reverseUrl);
            msg.writeUTF(m_remote.getNodeName()); // always expected broker node name
            
            X509Certificate peerCertificate = getSocket().getPeerCertificate();
            if (peerCertificate != null) {
                // Dots become '$' so the name can be compared with the remote user id returned in
                // the reply.
                subjectCommonName = peerCertificate.getSubjectCommonName().replace('.', '$');
            }
            // An empty string is written when there is no peer certificate, so the field is always
            // present.
            msg.writeUTF(subjectCommonName == null ? "" : subjectCommonName);
            
            /*
             * The FT peer URL is only sent if the session version of the
             * remote broker is 27 or higher.
             */
            if (remoteSessionVer >= 27) {
	            // A presence flag comes first, then the URL only when the flag is true. The reply
	            // is parsed with the same version test of 27.
	            if (ftPeerReverseUrl != null){
	            	msg.writeBoolean(true);
	            	msg.writeUTF(ftPeerReverseUrl);
	            } else {
	            	msg.writeBoolean(false);
	            }
            }
        } catch (IOException ioe) {
            /* write failures are ignored */
        } catch (SecurityException ge) {
            /* write failures are ignored */
        }
        
        if (DEBUG) {
            debug("Sending BEGIN request to $SYS.GR.CONVERT");
        }

        // msg now holds the reply. The request is bounded by the timeout passed to convert.
        msg = getDefaultSession().request(new Envelope(msg, local), timeout);
        if (DEBUG) {
            debug("Received reply from $SYS.GR.CONVERT");
        }

        String remoteBroker = null;
        String remoteUser = null;
        String remoteNode = null;
        String remoteFtPeerUrl = null;
        long token = 0;
        
        try {
            // Reply layout: a success flag. On failure, an int code follows: -6 selects the remote
            // node permission message and any other code the generic one. On success: node,
            // broker, user, a long token and, from session version 27, an optional FT peer URL.
            boolean failed = !msg.readBoolean();
            if (failed) {
                int retCode = msg.readInt();
                switch (retCode) {
                case -6:
                    String errmsg = prAccessor.getString("RTAUTH_NODE_PERMISSION_REMOTE");
                    Object o[] = { getEffectiveUid(), Config.ROUTING_NODE_NAME,
                            DATE_PARSER_THREAD_LOCAL.get().format(new Date(System.currentTimeMillis())) };
                    throw new ERouterAuthenticationFailure(prMessageFormat.format(errmsg, o));
                default:
                    throw new ERouterAuthenticationFailure(prMessageFormat.format(prAccessor
                            .getString("RTAUTH_UNKNOWN"), 
                            new Object[] { DATE_PARSER_THREAD_LOCAL.get().format(new Date(System 
                                    .currentTimeMillis())) }));
                }
            }

            remoteNode = msg.readUTF();
            remoteBroker = msg.readUTF();
            remoteUser = msg.readUTF();
            token = msg.readLong();
            
            /*
             * The FT peer URL is only expected if the session version of the
             * remote broker is 27 or higher.
             */
            if (remoteSessionVer >= 27) {
            	if (msg.readBoolean()){
            		remoteFtPeerUrl = msg.readUTF();
            	}
                if (DEBUG) {
                    debug(m_remote.toString() + " has FT peer URL " + remoteFtPeerUrl);
                }
            }

            if (Config.ENABLE_SECURITY) {
                boolean authenticated = true;

                // authenticate the remote user against the local users using
                // challenge - response u -> (r1...rn)
                // respond e(r1...rn||uid) local->remote u<-(r1..rn)

                if (subjectCommonName == null || !remoteUser.equals(subjectCommonName)) {
                    ProgressPasswordUser user = null;
                    user = m_reg.getSecurityBean().getUser(remoteUser);
                    if (user == null) {
                        // A remote user unknown to the local security bean fails at once. The
                        // helper returns the exception; it does not throw it.
                        throw checkRemoteUserAuthenticated(remoteNode, remoteUser);
                    } else {
                        msg = new Message("$SYS.GR.CONVERT");
                        // Byte 3 marks the challenge request. It echoes the token from the BEGIN
                        // reply.
                        msg.write((byte) 3);
                        msg.writeLong(token);
                        try {
                            // 1. build passive challenge
                            byte[] passiveNonce = new byte[16];
                            // 16 random bytes make two 8-byte DES blocks.
                            ProgressSecureRandom.theSecureRandom().nextBytes(passiveNonce);
                            if (DEBUG) {
                                debug("built passive nonce: " + Hex.toString(passiveNonce));
                            }
                            // 2. build the response and send
                            byte[] pwdKey = new byte[8];
                            // The key is bytes 6 to 13 of the user's test pattern, so the pattern
                            // must hold at least 14 bytes.
                            System.arraycopy(user.getTestPattern(), 6,
                                    pwdKey, 0, 8);
                            // The payload has the nonce's size, so the length written below, 16,
                            // is also the ciphertext length.
                            byte[] payload = new byte[16]; // 16, 24 is
                                                           // not supported
                            DES des = new DES();
                            des.init(Cipher.ENCRYPT_MODE, pwdKey);
                            des.doFinal(passiveNonce, 0, passiveNonce.length, payload, 0);
                            msg.writeInt(passiveNonce.length); // length of the encrypted
                                                               // challenge, 16 for 8
                                                               // chunk, 24
                            if (DEBUG) {
                                debug("length of the encrypted challenge is " + payload.length);
                            }
                            msg.write(payload);

                            if (DEBUG) {
                                debug("Sending CHALLENGE request to $SYS.GR.CONVERT");
                            }
                            msg = getDefaultSession().request(new Envelope(msg, local), timeout);
                            if (DEBUG) {
                                debug("Received RESPONSE reply from $SYS.GR.CONVERT");
                            }
                            // Succeeds only if the remote side proves it holds the same key, by
                            // returning a hash built from this nonce.
                            authenticated = verifyResponse(msg, passiveNonce, pwdKey);
                        } catch (SecurityException ex) {
                            // A SecurityException counts as a failed authentication and raises the
                            // same error as a wrong response.
                            authenticated = false;
                        }
    
                        // authenticate passive node against local db
                        if (authenticated == false) {
                            String errmsg = prAccessor.getString("RTAUTH_REMOTE_USER_NOT_AUTHENTICATED");
                            Object o[] = { remoteUser, remoteNode,
                                    DATE_PARSER_THREAD_LOCAL.get().format(new Date(System.currentTimeMillis())) };
                            throw new ERouterAuthenticationFailure(prMessageFormat.format(errmsg, o));
                        }
                    }
                }

                // make sure connecting node has the corresponding permission
                authenticated = m_rtmgr.checkNodePermission(remoteUser, m_remote.getNodeName());
                if (authenticated == false) {
                    String errmsg = prAccessor.getString("RTAUTH_NODE_PERMISSION_LOCAL");
                    Object o[] = { remoteUser, remoteNode,
                            DATE_PARSER_THREAD_LOCAL.get().format(new Date(System.currentTimeMillis())) };
                    throw new ERouterAuthenticationFailure(prMessageFormat.format(errmsg, o));
                }
            }
            // The client id is derived from the remote user and the router app id built from the
            // node and broker names in the reply.
            String remoteAppId = RouterManager.getRouterAppID(remoteNode, remoteBroker);
            long rcid = AddrUtil.stringToClientId(remoteUser, remoteAppId); 
            // mark the RemoteBroker that we are connecting to this Broker.
            m_rtmgr.addConnectingBroker(rcid);
            // now try and register the remote broker
            m_remote = m_rtmgr.register(rcid, getBrokerURL(), remoteFtPeerUrl, remoteNode, remoteBroker,
                                        getCredentials().getName(), getCredentials().getPassword());
            // The same token is used later by the ack exchange and by both GR_CONVERT mgrams.
            m_remote.setToken(token);
            // now we're committed, since we've registered the remote broker
            // ...so continue cleanly so we unregister later

        } catch (ERouterAuthenticationFailure gre) {
            // Authentication failures and general exceptions pass through unchanged. Only IO
            // errors are logged and wrapped, with code 0.
            throw gre;
        } catch (EGeneralException ee) {
            throw ee;
        } catch (IOException ioe) {
            BrokerComponent.getComponentContext().logMessage(ioe,
                    Config.WARNING);
            throw new EGeneralException(0, ioe
                    .toString());
        }

        try {
            // ------------------------------------------------
            // client GAX after password authentication
            // ------------------------------------------------
            // protocol of token exchange.
            clientAckExchange(token);
            if (DEBUG)
                debug("Client GAX complete");
            // if we got here then successfully authenticated,
            ClientSecurityContext csc = null;
            AgentConnection new_con = null;

            // interrupt before converting
            try {
                // Blocks until the remote side answers the GR_CONVERT mgram or the connection
                // drops.
                convertRemote(token);
            } catch (InterruptedException ie) {
                cleanUp();
                throw new EInterrupted();
            }

            try {
                // The routing connection takes over this connection's socket.
                new_con = new RouterConnection(getSocket(), m_remote);
            } catch (IOException ioe) {
                BrokerComponent.getComponentContext().logMessage(ioe,
                        Config.WARNING);
                cleanUp();
                if (new_con != null) {
                    new_con.close();
                }
                throw new EGeneralException(0, ioe
                        .getMessage());
            }
            if (DEBUG) {
                debug("Created RouterConnection");
            }
            RouterListener listener = (RouterListener)new_con.getAgentListener();
            //
            // This is the session version of the server (the party that started the connection
            // for this client).
            //
            listener.setClientSessionVer(getBrokerSessionVer());
            //
            // Record the negotiated connection parameters.
            //
            new_con.setNegotiatedConnectParms(
                    NegotiatedConnectParms.buildNegotiatedConnectParms(m_brokerConnectParms));
            new_con.setPartnerProductVersion(getPartnerProductVersion());
            listener.setClientMgramVer(getClientSender().getMgramVersion());
            new_con.getAgentSender().setClientMgramVersion(getClientSender().getMgramVersion());
            
            RoutingConnectionInfo connectInfo = null;
            // For setting the correct idle timeout for the new connection, try to use
            // the information from the existing connection to ensure consistency
            if (old_remote.isRegistered()) {
            	// A return value of null falls back to the local configuration anyway below 
            	connectInfo = m_reg.getRoutingConfig().getRoutingConnection(old_remote.getNodeName());
            } else {
            	connectInfo = old_remote.getConnectInfo();
            }
            if (connectInfo != null) {
            	new_con.setIdleTimeout(connectInfo.getTimeout());
            } else {
            	new_con.setIdleTimeout(Config.CONNECT_IDLE_TIMEOUT);
            }
            
            try {
                // This connection's sender is stopped before its channel is handed to the routing
                // connection below.
                getClientSender().kill(true, getChannel(), true, false);
            } catch (InterruptedException ie) {
                new_con.close();
                throw new EInterrupted();
            }
            if (DEBUG) {
                debug("Killed ClientSender");
            }

            // The context is taken from a clone of this connection's context, then given the
            // remote user and router app id.
            csc = (ClientSecurityContext)this.getSecurityContext().clone();
            csc.setUidAppid(remoteUser, RouterManager.getRouterAppID(remoteNode, remoteBroker));
            if (DEBUG) {
                debug("Setting up CSC for outbound connection with user = " + remoteUser);
            }

            /*
             * Since security is enabled and the CSC principal hasn't been set yet we can simply
             * lookup the user in the
             * security bean to set the principal to save looking up the user in several other
             * places
             */
            if (Config.ENABLE_SECURITY) {
                csc.setPrincipal(reg.getSecurityBean().getUser(remoteUser));
                if (csc.getPrincipal() == null) {
                    // Every exit after the conversion sets m_state to 1 before cleanUp, including
                    // the normal path below.
                    m_state = 1;
                    cleanUp();
                    new_con.close();
                    throw checkRemoteUserAuthenticated(remoteNode, remoteUser);
                }
            }

            new_con.connectSuccess(getChannel(), csc, csc.getClientId());
            // an unlimited hop limit.  local subjects need to be permissions checked, so pass the
            // principal.
            new_con.checkLimits(0, csc.getAppid(), csc);
            new_con.getAgentListener().setCommonSecurityContext(csc);

            if (Config.ENABLE_QOPSECURITY) {
                // With QOP security on, a missing session key ends the connect. Message protection
                // cannot be started without one.
                byte[] sessionKey = csc.getSessionKey();
                if (sessionKey == null) {
                    m_state = 1;
                    cleanUp();
                    new_con.close();
                    throw new ERouterAuthenticationFailure(prMessageFormat.format(prAccessor
                            .getString("RN_NOT_SECURE"), new Object[] { remoteNode, 
                            DATE_PARSER_THREAD_LOCAL.get().format(new Date(System.currentTimeMillis())) }));
                }
                new_con.getAgentSender().initMessageProtection(sessionKey);
            }
            // From this point on, we really shouldn't be canceled
            m_state = 1;
            cleanUp();

            // ----------------------------------------------------
            // Start off the Listener thread on the new connection
            // ----------------------------------------------------

            long id = m_remote.getClientID();

            if (DEBUG) {
                debug("Creating " + new_con.getListener() + " in thread " + Thread.currentThread()
                        + " for " + m_remote);
            }

            IClientContext cc = null;

            // we need to interrupt this method
            try {
                // cc is still null here, so ensureConnectionClosed looks the client up itself
                // before disconnecting.
                reg.connect(id, new_con, false); // we are not local broker
            } catch (EGeneralException e) {
                ensureConnectionClosed(reg, id, new_con, cc);
                throw e;
            } catch (InterruptedException e) {
                ensureConnectionClosed(reg, id, new_con, cc);
                throw new EInterrupted();
            }

            /* internal notification of successful connection */
            reg.postConnect(id, getChannel());
            
            try {
                cc = reg.getClient(id);
                m_remote.setClientContext(cc);
                cc.startDelivery(null);
            } catch (EClientNotRegistered e) {
                new_con.close();
                throw new ENotConnected();
            }
            
            /* needs to be added prior to starting the listener*/
            m_rtmgr.getRouteForwarder().onNewConnection(m_remote, false);

            boolean connectFailure = false;
            // Not starting, failing to reach the main loop, or being interrupted while waiting all
            // end the same way: connection closed and ENotConnected.
            if (new_con.getListener().startIfNotStartedOrShutdown()) {
                if (DEBUG) {
                    debug("Started Listener");
                }

                try {
                    // this is RouterListener, wait for mainloop
                    if (!new_con.getAgentListener().waitForMainLoop()) {
                        if (DEBUG) {
                            debug("Failed to reach main loop");
                        }
                        connectFailure = true;
                    }
                } catch (InterruptedException ex) {
                    if (DEBUG) {
                        debug("Interrupted to reach main loop");
                    }
                    connectFailure = true;
                }
            } else {
                if (DEBUG) {
                    debug("Failed to start listener");
                }
                connectFailure = true;
            }

            if (connectFailure) {
                ensureConnectionClosed(reg, id, new_con, cc);
                throw new ENotConnected();
            } else {
                if (DEBUG) {
                    debug("Started " + new_con.getListener() + " for " + m_remote);
                }
            }


            // ------------------------------------------------------
            // Send a converted on OUR local Broker client context
            // ------------------------------------------------------

            long lcid = AddrUtil.stringToClientId(getEffectiveUid(), RouterManager
                    .getLocalRouterAppID());
            
            // Unlike the mgram in convertRemote, this one carries the local client id and is sent
            // on the registered client's channel after the listener is running.
            IMgram convertMgram = MgramFactory.getMgramFactory().buildGRConvertMgram(
                    1L, lcid, cc.getChannel(), token);
            
            cc.sendThrough(convertMgram);
            if (DEBUG) {
                debug("Sent final GR_CONVERT mgram");
            }

            /* we send out the first subscription now that we are allowed to */
            reg.getGSManager().onNewConnection(m_remote, false);

            if (DEBUG) {
                debug("Connected " + m_remote);
            }

        } finally {
            // unmark the RemoteBroker
            m_rtmgr.removeConnectingBroker(m_remote.getClientID());
        }

        //「来自远程的中继器与本地Broker已经准备好传输消息了」.
        return m_remote;
    }

    /**
     * 构造远程节点授权错误异常.
     * @param remoteNode 节点名称
     * @param remoteUser 用户名
     * @return ERouterAuthenticationFailure
     */
    private static ERouterAuthenticationFailure checkRemoteUserAuthenticated (
            final String remoteNode, final String remoteUser) {
        Object o[] = { remoteUser, remoteNode, Config.ROUTING_NODE_NAME,
                DATE_PARSER_THREAD_LOCAL.get().format(new Date(System.
                        currentTimeMillis())) };
        String msgTemplate;
        if (remoteUser.equals("AUTHENTICATED")) {
            msgTemplate = prAccessor.getString("RNROUTE_NOT_DEFINED");
        } else {
            msgTemplate = prAccessor.getString("LNUSER_NOT_FOUND");
        }
        return new ERouterAuthenticationFailure(prMessageFormat
                .format(msgTemplate, o));
    }
    
    /**
     * Closes the connection first. Without a client context, one is looked up by id; if none is
     * registered, nothing else happens. Disconnect runs only while the context still reports
     * connected.
     */
    private static final void ensureConnectionClosed(AgentRegistrar reg, long id, AgentConnection new_con, IClientContext ccParam) {
        IClientContext cc = ccParam;
        new_con.close();
        if (cc == null) {
            try {
                cc = reg.getClient(id);
            } catch (EClientNotRegistered ece) {
                // not registered
                return;
            }
        }
        if (cc.isConnected()) {
            reg.disconnect(id, false, true, new_con);
        }
    }

    /**
     * Picks the URL sent to the remote broker for connecting back. Order of preference: the
     * routing acceptor's external URL, then that acceptor's URL, then the primary acceptor's
     * external URL, then the broker's default routing URL, then the primary acceptor's URL. Blank
     * values are skipped only for the routing acceptor. Later steps skip null alone, and may still
     * return null.
     */
    public String getReverseUrl() {
        String reverseUrl = null;

        // First check if there is an "acceptor" property
        // defined for the connection in Routing.conf. If so, attempt
        // to use the external URL for the specified acceptor
        RoutingConnectionInfo routeInfo =
            m_reg.getRoutingConfig().getRoutingConnection(m_remote.getNodeName());
        if (routeInfo == null) {
            // No acceptor, fall through
        } else {
            if (DEBUG) {
                debug("getReverseUrl: checking RoutingConnectionInfo for: " + routeInfo.toString());
            }
            String acceptorConfigID = routeInfo.getRoutingAcceptor();
            if (acceptorConfigID == null || acceptorConfigID.trim().length() <= 0) {
                // no acceptor property set, fall through
            } else {
                if(DEBUG) debug("getReverseUrl: checking RoutingConnectionInfo for Routing Acceptor property: " + acceptorConfigID);
                // attempt to locate the acceptor's external URL
                Acceptor acceptor = null;
                Enumeration enu = AcceptorHolder.getAcceptorHolder().getAcceptors();
                // The holder yields tables of acceptors. The first acceptor whose name matches
                // ends both loops.
                while (acceptor == null && enu.hasMoreElements()) {
                    Hashtable next = (Hashtable)enu.nextElement();
                    Enumeration acceptors = next.elements();
                    while (acceptors.hasMoreElements()) {
                        Acceptor nextacceptor = (Acceptor) acceptors.nextElement();
                        if (DEBUG) debug("getReverseUrl: checking acceptor "
                                + nextacceptor.getAcceptorName()
                                + " external url = "
                                +  nextacceptor.getExternalURL()
                                + " internal url = "
                                +  nextacceptor.getURL()
                                );
                        String acceptorname = nextacceptor.getAcceptorName();
                        // Compared exactly as configured. The acceptor id was trimmed only for the
                        // emptiness test.
                        if (acceptorname.equals(acceptorConfigID)) {
                            acceptor = nextacceptor;
                            break;
                        }
                    }
                }
                if (acceptor != null) {
                    // 1.) Check for acceptor external URL
                    String externalUrl = acceptor.getExternalURL();
                    if (externalUrl == null
                            || externalUrl.trim().length() <= 0) {
                        // no external URL set for this acceptor, fall through
                        // 2.) Check for acceptor URL - Use it if it's not null...
                        String internalUrl = acceptor.getURL(); 
                        if (internalUrl == null
                                || internalUrl.trim().length() <= 0) {
                            // no internal URL set for this acceptor, fall through
                        } else {
                            // use internal acceptor URL
                            reverseUrl = internalUrl;
                            if (DEBUG) debug("getReverseUrl: Using acceptor " + acceptorConfigID
                                    + "'s  default URL "
                                    + reverseUrl);
                        }
                    } else {
                        // use external acceptor URL
                        reverseUrl = externalUrl;                        
                        if (DEBUG) debug("getReverseUrl: Using acceptor " + acceptorConfigID
                                + "'s  external URL "
                                + reverseUrl);
                    }
                }
            }
        }
        if (reverseUrl == null) {
            // Check if the primary Acceptor is configured with an external URL
            reverseUrl = AcceptorHolder.getAcceptorHolder().getPrimaryAcceptor().getExternalURL();
            if (DEBUG) debug("getReverseUrl: primary acceptor external URL "
                    + reverseUrl);
        }
        if (reverseUrl == null) {
            // Use a global setting for URL for use with firewalls, etc
            Broker broker = Broker.getBroker();
            reverseUrl = broker.getDefaultRoutingURL();
            if (DEBUG) debug("getReverseUrl: default routing URL " + reverseUrl);
            // Fall through if null
        }
        if (reverseUrl == null) {
            // Use the first internal URL
            reverseUrl = AcceptorHolder.getAcceptorHolder().getPrimaryAcceptor().getURL();
            if (DEBUG) debug("getReverseUrl: primary acceptor URL " + reverseUrl);
        }
        return reverseUrl;
    }

    /*
     * Looks up the fault tolerant peer reverse URL for the remote node.
     */
    public String getFtPeerReverseUrl() {
    	return ConvertToRouter.getInstance().getFtPeerReverseUrl(m_remote.getNodeName());
    }

    /**
     * Checks the remote broker's response to the challenge.
     */
    private boolean verifyResponse(Message msg, byte[] passiveNonce, byte[] pwdKey) {
        try {
            boolean responseSuccessFlag = msg.readBoolean();
            if (responseSuccessFlag == false) {
                return false;
            }

            int len = msg.readInt(); // 16 for 8 chunk, 24 // DES3
            byte[] cipherText = new byte[len]; // 16, 24 is not supported
            msg.read(cipherText);
            if (DEBUG) {
                debug("length of the encrypted response is " + len);
            }

            byte[] clearText = new byte[len];
            DES des = new DES();
            des.init(Cipher.DECRYPT_MODE, pwdKey);
            des.doFinal(cipherText, 0, len, clearText, 0);

            byte[] response = new byte[20];
            System.arraycopy(clearText, 0, response, 0, response.length);
            if (DEBUG) {
                debug("decrypted SHA hash is \"" + Hex.toString(response) + "\"");
            }

            // compare with the SHA(nonce+seed) to see if it equals to the
            // response
            SHA sha = new SHA();
            sha.add(passiveNonce); // 16 for 8chunk 24 //DES3
            sha.add(SecurityConfig.KNOWN_SECRET);
            byte[] hash = sha.digest();
            if (DEBUG) {
                debug("computed SHA hash is \"" + Hex.toString(hash) + "\"");
            }
            return arrayCompare(response, 0, hash, 0, hash.length);

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Indexes past either array return false rather than throwing.
     */
    private boolean arrayCompare(byte[] a1, int off1, byte[] a2, int off2, int length) {
        try {
            for (int i = 0; i < length; i++) {
                if (a1[i + off1] != a2[i + off2]) {
                    if (DEBUG) {
                        debug("differ on " + i + "th element");
                    }
                    return false;
                }
            }
            return true;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Runs the guaranteed-ack exchange, unless it is disabled in the configuration. m_gax is
     * published under the monitor only when no drop has been recorded, so connDroppedIBHook can
     * always reach the exchanger once it is set.
     */
    private void clientAckExchange(long token) throws EGeneralException
    {
        if(Config.DISABLE_ACKEXCHANGE){
            if (DEBUG) {
                debug("AckExchange disabled ");
            }
            return;
        }

        if (DEBUG) {
            debug("in clientAckExchange() for " + m_remote);
        }
        
        String userIdToRemote = this.getEffectiveUid();
        String thisBroker = RouterManager.getLocalRouterAppID();
        long localid = AddrUtil.stringToClientId(userIdToRemote, thisBroker);

        
        if (DEBUG) {
            debug("Constructing AckExchanger: this Broker= " + thisBroker);
            debug("Constructing AckExchanger: thisB's Usrid= " + userIdToRemote);
            debug("Constructing AckExchanger: thisB's remote Clientid= " + localid);
            debug("Constructing AckExchanger: RemoteBroker's ClientId= " + m_remote.getClientID());
            debug("Token " + token);
        }
        GuarAckExchanger gax = null;
        try {
            gax = new GuarAckExchanger(this.getDefaultSession(),
                                       localid, // this ClientId
                                       m_remote.getClientID(), // the remoteB's new ClientId
                                       token,
                                       true,
                                       m_remote);
        } catch (EGeneralException ee) {
            if (DEBUG) BrokerComponent.getComponentContext().logMessage(ee,
                    Config.WARNING);

            throw ee;
        }
        synchronized (this) {
            // Note that a ConnDropped may have been generated
            if (!m_connectionFailed) {
                m_gax = gax;
            }
        }
        if (m_gax == null) {
            // If a ConnDropped was generated, the GAX object would have
            // been notified and don't need do anything on this object
            gax.cleanUp();
            throw new ENotConnected();
        }

        // Now do the GAX, this will either succeed or except
        try {
            m_gax.doExchange();
        } catch (EGeneralException ee) {
            if (DEBUG) BrokerComponent.getComponentContext().logMessage(ee,
                    Config.WARNING);

            throw ee;
        }
    }

    /**
     * A drop recorded before sending ends the conversion at once. Otherwise the waiting flag is
     * set before the mgram is sent, so a reply that arrives quickly still finds it.
     */
    private void convertRemote(long token) throws ENotConnected, InterruptedException {
        // create and send the convert mgram from the connection

        IMgram convertMgram = MgramFactory.getMgramFactory().buildGRConvertMgram(
                0L, -1L, this.getChannel(), token);
        if (DEBUG) {
            debug("created GR_CONVERT_TYPE mgram, length=" + convertMgram.networkLength());
        }

        synchronized (this) {
            if (m_connectionFailed) {
                throw new ENotConnected();
            }
            m_connectionFailed = false;
            m_waitingForConvertResponse = true;
        }

        getClientSender().send(convertMgram);
        if (DEBUG) {
            debug("sent GR_CONVERT_TYPE mgram");
        }

        synchronized (this) {
            notifyAll();

            // wait for ack of conversion complete
            if (DEBUG) {
                debug("Waiting for GR_CONVERT response...");
            }
            // Both pauseIfMark and connDroppedIBHook clear the flag. Interruption is checked on
            // each wake-up, and wait itself throws if interrupted.
            while (m_waitingForConvertResponse) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                wait();
            }
            // Only a drop sets this flag; a normal response just clears the waiting flag.
            if (m_connectionFailed) {
                if (DEBUG) {
                    debug("Connection failed while waiting for GR_CONVERT response.");
                }
                throw new ENotConnected();
            }
            if (DEBUG) {
                debug("Received GR_CONVERT response.");
            }
        }
    }

    /*
     * Ends the wait for the conversion response, if we are currently waiting
     * for one, and stops the calling thread.
     */
    @Override
    protected void pauseIfMark() {
        synchronized (this) {
            if (!m_waitingForConvertResponse) {
                return;
            }
            m_waitingForConvertResponse = false;
            notifyAll();
        }

        Thread.currentThread().stop();
    }

    @Override
    protected synchronized void connDroppedIBHook() {
        m_connectionFailed = true;
        m_waitingForConvertResponse = false;
        if (m_gax != null) {
            m_gax.notifyConnDropped();
        }
        this.notifyAll();
    }
    
    /**
     * Placeholder handler. It passes null to the superclass and then installs itself, ignoring a
     * failure to do so.
     */
    private static class TempMessageHandler extends MessageHandler implements IMessageHandler
    {
        TempMessageHandler()
        {
            super((IMessageHandler)null);
            setName("RouterConnect msg handler");
            try
            {
                replaceHandler((IMessageHandler)this);
            }
            
            catch (EGeneralException ee)
            {
            }
            
        }
        
        
        @Override
        public void handleMessage(Session s, Envelope e)
        {
            
        }
        
    }
  
}
