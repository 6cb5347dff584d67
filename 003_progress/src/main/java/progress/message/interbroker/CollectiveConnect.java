package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Hashtable;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.client.Credentials;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENotConnected;
import progress.message.client.EUserAlreadyConnected;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.NegotiatedConnectParms;

/**
 * The active side of a connection to a neighbor of the cluster (collective). The broker
 * connects to the neighbor as a client ("Broker connect"), and then converts that connection
 * into an interbroker connection:
 * <ol>
 * <li>GET_TOKEN request to the neighbor's $ISYS.IB.CONVERT handler, carrying whether this broker
 *     has the primary role and whether the neighbor's primary acceptor is used; the reply holds
 *     the convert token (an empty reply refuses, e.g. when the neighbor connects to us at the
 *     same time);</li>
 * <li>the guaranteed ack exchange;</li>
 * <li>the IB convert mgram (type 5) with the token, which the neighbor echoes when it has
 *     switched the socket to its interbroker connection; the client listener stops there;</li>
 * <li>the socket goes to a new InterbrokerConnection registered under the neighbor's id, the
 *     neighbor is activated and the DONE message tells the neighbor to start delivery.</li>
 * </ol>
 */
final class CollectiveConnect extends Connection
{
    /** the neighbor this connection is for */
    private final Neighbor m_neighbor;

    private final AgentRegistrar m_reg;

    /** true once the neighbor was activated through this connection */
    private boolean m_activated = false;

    /**
     * Set while the convert mgram is out. pauseIfMark clears it when the neighbor echoes the
     * mgram, and connDroppedIBHook clears it when the connection drops. Guarded by this.
     */
    private boolean m_waitingForConvertResponse = false;

    /**
     * Set once the connection drops. It is checked before each step, so a drop reported between
     * steps ends the convert with ENotConnected.
     */
    private boolean m_connectionFailed = false;

    /** the client side of the guaranteed ack exchange, while it runs */
    private GuarAckExchanger m_gax = null;

    CollectiveConnect(Neighbor neighbor) throws EGeneralException
    {
        super(InterbrokerConfig.BROKER_CONNECT_APPID,
              new Credentials(Config.BROKER_NAME, Config.BROKER_PWD),
              new TempMessageHandler(neighbor.getName()));

        if (DebugState.GLOBAL_DEBUG_ON)
            debugName("CollectiveConnect " + neighbor.getName());

        m_neighbor = neighbor;
        m_reg = AgentRegistrar.getAgentRegistrar();

        Hashtable properties = new Hashtable();
        Config.getConnectionProperties(properties);
        setProperties(properties);

        // a neighbor may be the standby of a fault tolerant pair
        setStandbyBrokerConnectAllowed(true);

        // A timeout of zero or less keeps the defaults. The socket timeout takes the value as it
        // is; the connect timeout takes it divided by 1000, so 15000 gives 15 and anything under
        // 1000 gives 0.
        if (Config.CLUSTER_CONNECT_TIMEOUT > 0) {
            setSocketConnectTimeout(Config.CLUSTER_CONNECT_TIMEOUT);
            setConnectTimeout(Config.CLUSTER_CONNECT_TIMEOUT / 1000);
        }
    }

    /**
     * @return true if the neighbor was activated through this connection
     */
    synchronized boolean getActivated()
    {
        return m_activated;
    }

    /**
     * Connects to the neighbor and converts the connection into the interbroker connection.
     *
     * @param url                  the neighbor's acceptor
     * @param timeout              timeout of the convert requests, in seconds
     * @param usingPrimaryAcceptor true if url is the neighbor's primary acceptor
     * @return true if the neighbor is connected
     * @throws EUserAlreadyConnected if the neighbor is connecting to us at the same time
     * @throws EGeneralException     if the connection or the convert failed
     */
    boolean convertToCollective(String url, int timeout, boolean usingPrimaryAcceptor)
        throws EGeneralException
    {
        // a broker that is not replicated is the primary of its pair
        boolean primaryRole = !Config.REPLICATED || Config.PRIMARY;

        if (DEBUG) debug("connecting to " + m_neighbor.getName() + " at " + url);
        connect(url);

        // 1. get the convert token
        Label local = new Label();
        local.setRouteLimit(1);
        Message msg = new Message(InterbrokerConfig.addPrefix("CONVERT"));
        long token;
        try {
            msg.write(Convert.GET_TOKEN);
            msg.writeBoolean(primaryRole);
            msg.writeBoolean(usingPrimaryAcceptor);
            Message reply = getDefaultSession().request(new Envelope(msg, local), timeout);
            // An empty reply has no long to read, so this throws IOException, which is the refusal
            // handled below.
            token = reply.readLong();
        } catch (IOException e) {
            // no token: the neighbor refused the convert
            cleanUp();
            throw new EUserAlreadyConnected(m_neighbor.toString());
        }
        m_neighbor.setToken(token);
        if (DEBUG) debug("received convert token " + token + " from " + m_neighbor.getName());

        // Any EGeneralException from here on is rethrown by the outer catch. It is also logged at
        // INFO when debugging and the broker is not in shutdown.
        try {
            // 2. guaranteed ack exchange, 3. convert
            try {
                ackExchange(token);
                convertRemote(token);
            } catch (EGeneralException e) {
                cleanUp();
                throw e;
            } catch (InterruptedException e) {
                cleanUp();
                throw new EInterrupted();
            }

            // 4. take over the socket
            InterbrokerConnection newCon;
            try {
                // The new connection takes the same socket. By now pauseIfMark has stopped the
                // client listener, so nothing else reads it.
                newCon = new InterbrokerConnection(getSocket(), m_neighbor);
            } catch (IOException e) {
                cleanUp();
                throw new EGeneralException(0, e.getMessage());
            }
            // The session version, connect parms, partner version and mgram version agreed by the
            // client connect carry over to the interbroker side.
            InterbrokerListener listener = (InterbrokerListener) newCon.getAgentListener();
            listener.setClientSessionVer(getBrokerSessionVer());
            newCon.setNegotiatedConnectParms(
                    NegotiatedConnectParms.buildNegotiatedConnectParms(m_brokerConnectParms));
            newCon.setPartnerProductVersion(getPartnerProductVersion());
            newCon.getAgentSender().setClientMgramVersion(getClientSender().getMgramVersion());

            // The client sender is killed, so only the interbroker sender writes to the channel
            // from now on.
            getClientSender().kill(true, getChannel(), false);

            // The context is cloned, then given the neighbor's name and the broker appid as its
            // identity.
            ClientSecurityContext csc = (ClientSecurityContext) getSecurityContext().clone();
            csc.setUidAppid(m_neighbor.getName(), Config.BROKER_APPID);
            // With security on, the neighbor must map to a user; if it does not, the new
            // connection is closed and the convert fails.
            if (Config.ENABLE_SECURITY) {
                csc.setPrincipal(m_reg.getSecurityBean().getUser(m_neighbor.getName()));
                if (csc.getPrincipal() == null) {
                    // As in every failure path after the socket was taken over, m_state is set to
                    // 1 before cleanUp.
                    m_state = 1;
                    cleanUp();
                    newCon.close();
                    throw new EGeneralException(0, "no user for neighbor " + m_neighbor.getName());
                }
            }

            newCon.connectSuccess(getChannel(), csc, csc.getClientId());
            newCon.getAgentListener().setCommonSecurityContext(csc);
            // With QOP security a session key is required, and it becomes the protection key of
            // the new sender.
            if (Config.ENABLE_QOPSECURITY) {
                byte[] sessionKey = csc.getSessionKey();
                if (sessionKey == null) {
                    m_state = 1;
                    cleanUp();
                    newCon.close();
                    throw new EGeneralException(0, "neighbor " + m_neighbor.getName() + " is not secure");
                }
                newCon.getAgentSender().initMessageProtection(sessionKey);
            }

            // from here on the connection belongs to the interbroker connection
            m_state = 1;
            cleanUp();

            long id = m_neighbor.getID();
            try {
                m_reg.connect(id, newCon, true);
            } catch (InterruptedException e) {
                newCon.close();
                throw new EInterrupted();
            }

            Interbroker ib = Interbroker.getInterbroker();
            // Activation comes before m_activated is set, so getActivated returns true only after
            // activate has returned.
            ib.activate(id);
            synchronized (this) {
                m_activated = true;
            }

            IClientContext cc;
            try {
                cc = m_reg.getClient(id);
            } catch (EClientNotRegistered e) {
                newCon.close();
                throw new ENotConnected();
            }

            // If the listener cannot be started, the new connection is closed and the convert
            // fails.
            if (!newCon.getListener().startIfNotStartedOrShutdown()) {
                newCon.close();
                throw new ENotConnected();
            }

            // The route forwarder and the GSManager and clustered queue managers learn of the
            // connection before delivery starts.
            m_reg.postConnect(id, cc.getChannel());
            m_reg.getRouterManager().getRouteForwarder().onNewConnection(m_neighbor, true);
            m_reg.getGSManager().onNewConnection(m_neighbor, true);
            m_reg.getClusteredQueueManager().onNewConnection(m_neighbor);
            cc.startDelivery(null);

            // tell the neighbor the convert is done
            Message done = new Message(InterbrokerConfig.addPrefix("CONVERT"));
            // DONE carries this broker's id and the same role flags as GET_TOKEN.
            done.write(Convert.DONE);
            done.writeLong(m_reg.getId());
            done.writeBoolean(primaryRole);
            done.writeBoolean(usingPrimaryAcceptor);
            ib.getIBSession().publish(id, done, 0, false);

            ib.connectEvent(m_neighbor, token);

            if (DEBUG) debug("connected to " + m_neighbor.getName());
            return true;
        } catch (EGeneralException e) {
            if (!Broker.isInShutdown() && DEBUG)
                BrokerComponent.getComponentContext().logMessage(e, Config.INFO);
            throw e;
        }
    }

    /**
     * The client side of the guaranteed ack exchange with the neighbor.
     */
    private void ackExchange(long token) throws EGeneralException
    {
        GuarAckExchanger gax = new GuarAckExchanger(getDefaultSession(), m_reg.getId(),
                                                    m_neighbor.getID(), token, true);
        // The exchanger is held only if no drop was reported yet, so that connDroppedIBHook can
        // wake a running exchange.
        synchronized (this) {
            // a dropped connection has already been reported
            if (!m_connectionFailed)
                m_gax = gax;
        }
        // If a drop was reported before the exchange started, the exchange ends with
        // ENotConnected.
        if (m_gax == null) {
            gax.cleanUp();
            throw new ENotConnected();
        }
        try {
            m_gax.doExchange();
        } finally {
            // The exchanger is cleared in any case, so a later drop does not reach an exchange
            // that has finished.
            synchronized (this) {
                m_gax = null;
            }
        }
    }

    /**
     * Sends the convert mgram and waits for the neighbor to echo it.
     */
    private void convertRemote(long token) throws ENotConnected, InterruptedException
    {
        IMgram convertMgram = MgramFactory.getMgramFactory().buildIBConvertMgram(token, getChannel());

        // The check and the set happen under one lock. A drop before this point is seen here, and
        // a drop after it clears the flag and wakes the wait below.
        synchronized (this) {
            if (m_connectionFailed)
                throw new ENotConnected();
            m_waitingForConvertResponse = true;
        }

        // The flag is set before the send, so an echo cannot arrive before it is awaited.
        getClientSender().send(convertMgram);
        if (DEBUG) debug("sent IB convert mgram");

        synchronized (this) {
            // The loop ends only when the flag is cleared, by the echo or by a drop, and spurious
            // wakeups loop again.
            while (m_waitingForConvertResponse) {
                if (Thread.interrupted())
                    throw new InterruptedException();
                wait();
            }
            // A drop also clears the waiting flag, so this flag tells the two wakeups apart.
            if (m_connectionFailed)
                throw new ENotConnected();
        }
        if (DEBUG) debug("received IB convert response");
    }

    /**
     * The neighbor echoed the convert mgram: end the wait and stop the client listener, whose
     * socket now belongs to the interbroker connection.
     */
    @Override
    protected void pauseIfMark()
    {
        synchronized (this) {
            // Marks that arrive while no convert response is awaited are ignored.
            if (!m_waitingForConvertResponse)
                return;
            m_waitingForConvertResponse = false;
            notifyAll();
        }

        // This stops the calling thread, the client listener, so it reads the socket no longer.
        Thread.currentThread().stop();
    }

    @Override
    protected synchronized void connDroppedIBHook()
    {
        // This also ends a waiting convert and wakes the ack exchange and convertRemote.
        m_connectionFailed = true;
        m_waitingForConvertResponse = false;
        if (m_gax != null)
            m_gax.notifyConnDropped();
        notifyAll();
    }

    /**
     * The session version with the neighbor is chosen by the neighbor rules.
     */
    public byte selectSessionVer(byte defaultSessionVer, byte serverSessionVer)
    {
        return m_neighbor.selectSessionVer(defaultSessionVer, serverSessionVer);
    }

    public String toString()
    {
        return "CollectiveConnect " + m_neighbor.getName();
    }
}
