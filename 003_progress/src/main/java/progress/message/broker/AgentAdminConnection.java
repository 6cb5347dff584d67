/*
 * Builds the broker's in-process admin connection: a Connection over a pipe socket whose default
 * handler sends each admin-prefixed command subject to its own handler object, most of them built
 * around the AgentRegistrar. The constructor fixes the client id from the broker uid with the
 * appid "Broker", installs that dispatcher and then registers the connection as the process-wide
 * admin connection. subscribeAdminHandler is a separate step that registers a subscription for all
 * admin subjects with the registrar under that same id. Quality-of-service lookups read the
 * registrar's subject space, and handleMessage only logs what reaches it.
 */
package progress.message.broker;

import java.io.IOException;
import java.security.Principal;

import progress.message.broker.gs.GSRulesAdmin;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.dd.ClearAdminHandler;
import progress.message.net.ISocket;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessage;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Job;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Solicitation;
import progress.message.zclient.Subject;

public class AgentAdminConnection extends Connection implements
		IMessageHandler {

	private AgentRegistrar m_agentReg;
	private long m_id;

	public AgentAdminConnection(
	        AgentRegistrar reg, PipeSocket socket, Principal principal) throws IOException, EGeneralException {
		// The dispatcher built later needs m_agentReg, so it can only be installed after the
		// fields below are set; the handler passed here is the one the base class starts with.
		super("Broker",principal,new MessageHandler(null, false, true));
		
		if (DebugState.GLOBAL_DEBUG_ON) 
		    this.debugName("AgentAdminConnection ");

		// The socket must be set here because openSocket hands this pipe socket back rather than
		// opening a network connection.
		m_socket = socket;
		m_agentReg = reg;
		// The default session is an AgentAdminSession, so publishes through it get that session's
		// fixed priority.
		m_defaultSession = new AgentAdminSession(this);
                // This id also names the subscriber in subscribeAdminHandler, tying the admin
                // subscription to this connection.
                m_id = AddrUtil.stringToClientId(Config.BROKER_UID,"Broker"); //admin always uses "Broker" as its appid

		// register the default message handler.
		setDefaultMessageHandler(generateDefaultDispatcher());

		// Registration comes last so the static admin connection is only set once the dispatcher
		// and session are in place.
		Connection.setAdminConnection(this);
	}

	public long getClientId() {
		return m_id;
	}
	
	public AgentRegistrar getAgentRegistrar() {
		return m_agentReg;
	}

	/**
	 * The type, host and port are ignored; every call returns the pipe socket assigned in the
	 * constructor.
	 */
	protected ISocket openSocket(String socketType, String host, int port)
			 {
		return m_socket;
	}

	void subscribeAdminHandler() {
		// The admin prefix with wildcard arguments plus ".#" matches every admin subject under it,
		// covering all the command suffixes bound in generateDefaultDispatcher.
		ISubject adminSubscription = new Subject(Config
				.getAdminPrefix("*", "*")
				+ ".#");
		try {
			Label lab = new Label();
			lab.setRouteLimit(1);
			lab.setPersistent(false);
			SubscribeEvt evt = new SubscribeEvt(null, m_id,
					adminSubscription, lab);
			m_agentReg.subscribe(evt);
		}catch(EClientNotRegistered e) {
			throw new EAssertFailure("Could not subscribe admin handler: "+e, e);
		}catch(EGeneralException e) {
			throw new EAssertFailure("Could not subscribe admin handler: "+e, e);
		}catch(ParseException e) {
			throw new EAssertFailure("Could not set selector : "+e, e);
		}catch(TokenMgrError e) {
			throw new EAssertFailure("Could not set selector : "+e, e);
		}

	}

	/**
	 * Each admin command is one suffix on the wildcard admin prefix, bound to its own handler
	 * object. Most handlers take the registrar; GetStats, GetStatsInfo and ResetStats take its
	 * stats manager, and ClearAdminHandler and GetInterbrokerConfig take no arguments. A subject
	 * that matches no binding is not routed to any of them.
	 */
	private MessageHandler generateDefaultDispatcher() throws EGeneralException {
		MessageHandler mh = new MessageHandler(this);
		mh.setName("Default admin handler");
		String prefix = Config.getAdminPrefix("*","*");

		mh.bind(prefix + ".subscribe", new Subscribe(m_agentReg));
		mh.bind(prefix + ".subscribeP28",
				new SubscribeP28(m_agentReg));
		mh.bind(prefix + ".resolveError", new ResolveError(
				m_agentReg));
		mh.bind(prefix + ".getSubscriptions",
				new GetSubscriptions(m_agentReg));
		mh.bind(prefix + ".getSubscriptionsInfo",
				new GetSubscriptionsInfo(m_agentReg));
		mh.bind(prefix + ".getRemoteSubscriptions",
		        new GetRemoteSubscriptions(m_agentReg));
		mh.bind(prefix + ".getNeighborSubscriptions",
		        new GetNeighborSubscriptions(m_agentReg));
		mh.bind(prefix + ".disconnectSave", new DisconnectSave(
				m_agentReg));
		mh.bind(prefix + ".unsubscribe", new Unsubscribe(m_agentReg));
		mh.bind(prefix + ".unsubscribeP28",
				new UnsubscribeP28(m_agentReg));
		mh.bind(prefix + ".unsubscribeAll", new UnsubscribeAll(
				m_agentReg));
		// add call to unsubscribe durable subscription to default msg
		// handler
		mh.bind(prefix + ".unsubscribeDurable",
				new UnsubscribeDurable(m_agentReg));
		mh.bind(prefix + ".checkUnsubscribeDurable",
				new CheckUnsubscribeDurable(m_agentReg));
		mh
				.bind(prefix + ".disconnectNoSave",
						new DisconnectNoSave(m_agentReg));
		mh.bind(prefix + ".echo", new Echo(m_agentReg));
		mh.bind(prefix + ".forceSyncpoint", new ForceSyncpoint(
				m_agentReg));
		mh.bind(prefix + ".getActiveTransactions",
				new GetActiveTransactions(m_agentReg));
		mh.bind(prefix + ".getInDoubtTransactions",
				new GetInDoubtTransactions(m_agentReg));
		mh.bind(prefix + ".getStats", new GetStats(m_agentReg
				.getStatsManager()));
		mh.bind(prefix + ".getStatsInfo", new GetStatsInfo(m_agentReg
				.getStatsManager()));
		mh.bind(prefix + ".getSubjects", new GetSubjects(m_agentReg));
		mh.bind(prefix + ".resetStats", new ResetStats(m_agentReg
				.getStatsManager()));
		mh.bind(prefix + ".isOperationAllowed",
		        new IsOperationAllowed(m_agentReg));
		mh.bind(prefix + ".startDelivery", new StartDelivery(m_agentReg));
		mh.bind(prefix + ".stopDelivery", new StopDelivery(m_agentReg));
		mh.bind(prefix + ".clearTransactionTable",
			new ClearAdminHandler());
		mh.bind(prefix + ".pubblocked", new ReportPublisherBlocked(m_agentReg));
		mh.bind(prefix + ".pubresumed", new ReportPublisherUnblocked(m_agentReg));
		mh.bind(prefix + ".sendblocked", new ReportSenderBlocked(m_agentReg));
		mh.bind(prefix + ".sendresumed", new ReportSenderUnblocked(m_agentReg));

		// Static routing commands are bound only when interbroker support is off; with it on,
		// setStaticRouting and delStaticRouting have no handler in this dispatcher.
		if (!Config.ENABLE_INTERBROKER) {
			mh.bind(prefix + ".setStaticRouting",
					new SetRouting(m_agentReg));
			mh.bind(prefix + ".delStaticRouting",
					new DelRouting(m_agentReg));
		}

		mh.bind(prefix + ".getDynamicRoutes",
				new GetDynamicRoutes(m_agentReg));
		mh.bind(prefix + ".delDynamicRoutes",
				new DelDynamicRoutes(m_agentReg));
		mh.bind(prefix + ".getConnections", new GetConnections(
				m_agentReg));
		mh.bind(prefix + ".getInterbrokerConfig",
				new GetInterbrokerConfig());
		mh.bind(prefix + ".tunnelingChannel",
				new TunnelingChannel(m_agentReg));
		mh.bind(prefix + ".getConnectionInfo",
				new GetConnectionInfo(m_agentReg));
		mh.bind(prefix + ".getBrokerLog",
				new GetBrokerLog(m_agentReg));
		mh.bind(prefix + ".resetBrokerLog",
				new ResetBrokerLog(m_agentReg));
		mh.bind(prefix + ".getConnectionID", new GetConnectionID(
				m_agentReg));
		mh.bind(prefix + ".getDurableSubscriptionUserIds",
				new GetDurableSubscriptionUserIds(m_agentReg));
		mh.bind(prefix + ".getDurableSubscriptions",
				new GetDurableSubscriptions(m_agentReg));
		mh.bind(prefix + ".delDurableSubscriptions",
				new DelDurableSubscriptions(m_agentReg));
		mh.bind(prefix + ".getRoutingNodeName", new GetRoutingNodeName(
				m_agentReg));
		mh.bind(prefix + ".gsRulesAdmin", new GSRulesAdmin(m_agentReg));
		
		mh.bind(prefix + ".CWADSUpdate", new CWADSMessageHandler(m_agentReg));
		mh.bind(prefix + ".LG", new ClientLGSettingHandler(m_agentReg));

		return mh;
	}

	// The following callbacks simply pass through to the Connection's
	// implementations.
	public void addJob(long jid, Job j) {
		super.addJob(jid, j);
	}

	protected Job getJob(long jid) {
		return super.getJob(jid);
	}

	public Job removeJob(long jid) {
		return super.removeJob(jid);
	}

	protected Solicitation addSolicitation(Envelope env,
			MessageHandler mh) {
		return super.addSolicitation(env, mh);
	}

	/**
	 * creates a default qop cache
	 */
	protected void createQopCache() {
		// Quality of service for this connection comes from the registrar's m_regSub subject
		// space, so it reflects the broker's registrations rather than a table kept by the
		// connection.
		m_qopcache = new AdminQopCache(m_agentReg.m_regSub);
	}

	/**
	 * Messages reaching this handler are only logged at info level with their subject string;
	 * nothing is replied or dispatched further.
	 */
	public void handleMessage(Session session, Envelope envelope) {
		IMessage msg = envelope.getMessage();
		String subj = msg.getSubject().getSubjectString();
		// A dropped broker connection is expected for the admin connection, so that one subject is
		// left out of the log.
		if (subj.equals("$SYS.client.brokerConnectionDropped")) {
			// don't log the connection-drop for the admin connection.
		} else {
			SessionConfig.logMessage(
				prAccessor.getString("STR001") + subj + "'",
				SessionConfig.getLevelInfo());
		}
	}

}
