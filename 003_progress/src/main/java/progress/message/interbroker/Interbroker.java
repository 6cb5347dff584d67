/*
 * Runs the broker's interbroker layer as a single shared instance. The constructor loads
 * interbroker configuration and builds the neighbor set. A dedicated thread drains an event queue.
 * Broker hooks for subscribe, unsubscribe, label update and CWADS changes become IBEvent objects
 * stamped with a virtual clock and queued; each event's process method receives this instance, and
 * the process* methods apply such events to every CollectiveGroup whose creation time predates the
 * event. Neighbor links arrive through clientConnect or convertEvent, and processConnect pushes
 * the local subscription list to a neighbor in fragments. Callers use initialize first, then
 * start, and stopInterbroker at shutdown.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentAdminConnection;
import progress.message.broker.AgentAdminSession;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentGuarMsgTracker;
import progress.message.broker.AgentQueueMsgTracker;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EGeneralCWADSException;
import progress.message.broker.EStartupFailure;
import progress.message.broker.EUnknownLogEventType;
import progress.message.broker.GuarAckDoneEvt;
import progress.message.broker.GuarAckXchgEvt;
import progress.message.broker.IBrokerSubscription;
import progress.message.broker.IClientContext;
import progress.message.broker.IInterbrokerHook;
import progress.message.broker.INeighbor;
import progress.message.broker.IStateListener;
import progress.message.broker.LogEvent;
import progress.message.broker.durable.ESubscriptionNotFound;
import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.msg.IMgram;
import progress.message.security.SecurityBean;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.util.Queue;
import progress.message.util.WrappedDataOutputStream;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * Acts as the thread body (Runnable), as the broker's interbroker callback target
 * (IInterbrokerHook) and as a broker state listener, all on the same singleton.
 */
public final class Interbroker 
implements Runnable,
	IInterbrokerHook, 
	IStateListener
{
	/**
	 * Monitor for the second, locked check in initialize, so only one instance is ever
	 * constructed.
	 */
	private static Object LOCK_OBJ = new Object();

	/**
	 * Thread whose body is the singleton's run loop; initialize creates and starts it, and
	 * stopInterbroker interrupts it.
	 */
	private static Thread s_thread = null;
	/**
	 * Volatile so that the unsynchronized first check in initialize and the read in getInterbroker
	 * see the current reference.
	 */
	private static volatile Interbroker s_singleton = null;
	/**
	 * Set after neighbors have been asked to initiate contact, so repeated start calls contact
	 * them only once.
	 */
	private boolean m_interbrokerActive = false;
	/**
	 * Guards handlersActive, which both stateChanged and start reach, so the dispatcher and
	 * wildcard subscription are installed only once.
	 */
	private boolean m_handlersActive = false;
	/**
	 * Set by stopInterbroker; if the event thread only begins after this, run returns at once.
	 */
	private boolean m_shutdown = false;

	/**
	 * Returns null until initialize has built the instance.
	 */
	public static Interbroker getInterbroker()
	{

		return s_singleton;
	}

	/**
	 * Double-checked creation: later calls return the existing instance and ignore their reg
	 * argument. The event thread is started here, before start runs, so queued events may be
	 * processed by either the event thread or the caller of start. Exceptions from registering as
	 * a state listener are caught, so the instance is still returned.
	 */
	public static Interbroker initialize(AgentRegistrar reg)
			throws EStartupFailure
	{
		if (s_singleton == null)
		{
			synchronized (LOCK_OBJ)
			{
				if (s_singleton == null)
				{
					s_singleton = new Interbroker(reg);
					s_thread = new Thread(s_singleton);
					s_singleton.interbrokerEventQueueActive();
					try
					{
						BrokerStateManager.getBrokerStateManager()
								.registerListener(s_singleton);
					} catch (Exception e)
					{
					}
				}
			}
		}

		return s_singleton;
	}

	public Connection getConfigConnection()
	{
		return m_configMgr.getConnection();
	}

	/**
	 * Returns the same connection object as getConfigConnection.
	 */
	public Connection getConfigZConnection()
	{
		return m_configMgr.getConnection();
	}

	/**
	 * Order matters: configuration must load before the ConfigConnectionMgr exists, and the
	 * neighbors must be registered as a configuration listener before they process the
	 * configuration. Either failure is logged as a warning and raised as EStartupFailure.
	 */
	private Interbroker(AgentRegistrar reg)
			throws EStartupFailure
	{
		s_singleton = this;

		m_reg = reg;
		m_neighbors = new Neighbors();
		m_event_queue = new Queue();

		if (InterbrokerConfig.DEBUG)
		{
			BrokerComponent
					.getComponentContext()
					.logMessage(prAccessor.getString("STR038"), Config.INFO);
		}

		if (!InterbrokerConfig.loadConfig())
		{
			String s = prAccessor.getString("STR039");
			BrokerComponent.getComponentContext().logMessage(s,
																																																																																Config.WARNING);
			throw new EStartupFailure(s);
		}

		m_configMgr = new ConfigConnectionMgr(this);

		// Registered before processConfiguration so that configuration changes reach m_neighbors
		// from the start.
		m_configMgr.getConfigBean().addIBConfigListener(m_neighbors);
		if (!m_neighbors.processConfiguration(m_configMgr))
		{
			String s = prAccessor.getString("STR043");
			BrokerComponent.getComponentContext().logMessage(s,
																																																																											Config.WARNING);
			throw new EStartupFailure(s);
		}

		// Only the first group's name is handed to the registrar; with zero groups setCollective
		// is never called.
		CollectiveGroup groups[] = m_neighbors.getAllGroups();
		if (groups.length > 0)
		{
			m_reg.setCollective(groups[0].getName());
		}

		if (InterbrokerConfig.DEBUG)
		{
			BrokerComponent
					.getComponentContext()
					.logMessage("...interbroker configuration complete.", Config.INFO);
		}
	}

	/**
	 * Nothing is done before a state change; only stateChanged reacts.
	 */
	public void stateChanging(int newState)
	{
		
	}
	
	/**
	 * States 1 and 2 install the message handlers; every other state value is ignored.
	 */
	public void stateChanged(int newState) throws Exception
	{
		switch (newState)
		{
			case 1:
			case 2:
				handlersActive();
				break;
		}
	}

	private void interbrokerActive()
	{
		if (!m_interbrokerActive)
		{
			m_neighbors.initiateContact();
			m_interbrokerActive = true;
		}
	}

	/**
	 * Called only from initialize; Thread.start throws IllegalThreadStateException if the thread
	 * has already been started.
	 */
	private void interbrokerEventQueueActive()
	{
		s_thread.start();
	}

	/**
	 * Builds the interbroker session on the admin connection, a subdispatcher rooted at the
	 * prefixed subject, and per-subject handlers. The dispatcher is registered before the
	 * prefix-plus-"#" subscription starts, so no matching message arrives without a handler.
	 * ACK_EXCHANGE and config go to a handler that drops them, and unmatched subjects reach the
	 * logging default handler. m_handlersActive is set only at the end, so if an exception is
	 * thrown midway, the next call rebuilds everything.
	 */
	private void handlersActive()
			throws Exception
	{
		if (m_handlersActive)
		{
			return;
		}

		AgentAdminConnection aac = m_reg.getAdminConnection();
		m_ibs = new InterbrokerSession(aac);

		// Logs subject and body for unmatched messages. If reading them throws EGeneralException,
		// both stay null and "null" is logged. The byte array is concatenated directly, so its
		// identity string is logged, not its contents.
		IMessageHandler default_handler = new IMessageHandler()
		{
			public void handleMessage(Session s,
					Envelope envelope)
			{
				Message msg = envelope.getMessage();
				ISubject sub = null;
				byte[] bod = null;

				try
				{
					sub = msg.getSubject();
					bod = msg.getBody();
				} catch (EGeneralException ex)
				{
				}

				BrokerComponent.getComponentContext().logMessage(
						"  Default IB Handler: <" + sub + "," + bod + ">",
						Config.INFO);
			}
		};

		// Consumes messages on its subjects silently.
		IMessageHandler null_handler = new IMessageHandler()
		{
			public void handleMessage(Session s,
					Envelope env)
			{
			}
		};

		m_msg_processor = new MessageSubdispatcher(InterbrokerConfig
				.addPrefix(""), default_handler);
		m_msg_processor.setName("Interbroker handler");
		m_converter = new Convert(this);
		m_msg_processor.addDispatcher("CONVERT", m_converter);
		m_msg_processor.addDispatcher("subscriptionListXfer",
				new SubscriptionListXfer(m_reg));
		m_msg_processor.addDispatcher("subscriptionListEnd",
				new SubscriptionListEnd(this));
		m_msg_processor.addDispatcher("ACK_EXCHANGE", null_handler);
		m_msg_processor.addDispatcher("config", null_handler);

		AgentAdminSession aas = m_reg.getAdminSession();

		aac.addMessageHandler(m_msg_processor);

		// Route limit 1 keeps this subscription local. subscribeEvent forwards only labels whose
		// limit is above 1, so this one never leaves the broker.
		Label local = new Label();
		local.setRouteLimit(1);
		aas
				.submitSubscription(InterbrokerConfig.addPrefix("#"), local)
				.start();

		m_handlersActive = true;
	}

	/**
	 * Instances other than the singleton log the first line and return. The singleton installs
	 * handlers and then drains whatever is queued on the calling thread, holding the monitor only
	 * to dequeue. The loop ends when the queue is empty. Neighbor contact is started only when the
	 * broker is an MF component. Any exception is logged and rethrown as EStartupFailure.
	 */
	public void start()
			throws EStartupFailure
	{
		BrokerComponent.getComponentContext().logMessage(
				"Starting Interbroker...", Config.INFO);

		if (this != s_singleton)
		{
			return;
		}

		BrokerComponent.getComponentContext().logMessage(
				"Continuing Interbroker...", Config.INFO);

		try
		{
			handlersActive();

			while (true)
			{
				IBEvent evt;

				// Same monitor as queueEvent and run, so the dequeue cannot race the event thread;
				// processing happens outside it.
				synchronized (this)
				{
					if (m_event_queue.isEmpty())
					{
						break;
					}

					evt = (IBEvent) m_event_queue.dequeue();
				}

				if (InterbrokerConfig.DEBUG)
				{
					BrokerComponent.getComponentContext().logMessage(
							"processing Event: " + evt, Config.INFO);
				}

				evt.process(this);
			}
			if (Broker.getBroker().isMFComponent())
			{
				interbrokerActive();
			}
		} catch (Exception e)
		{
			BrokerComponent.getComponentContext().logMessage(e,
																																																																																																																Config.WARNING);
			throw new EStartupFailure("Error starting interbroker: " + e);
		}
	}

	/**
	 * notifyAll wakes a waiting run loop, but that loop leaves its wait only when the broker is
	 * exiting, so the interrupt is what ends it: wait throws InterruptedException into run's
	 * catch. If the thread is not alive, start either throws IllegalThreadStateException for a
	 * finished thread, which is caught, or runs run, which returns at once because m_shutdown is
	 * set.
	 */
	public void stopInterbroker()
	{
		m_shutdown = true;

		if (m_configMgr != null)
		{
			m_configMgr.stopConfigServer();
		}

		synchronized (this)
		{
			notifyAll();
		}

		if (s_thread != null && s_thread.isAlive())
		{
			s_thread.interrupt();
		} else if (s_thread != null)
		{
			try
			{
				s_thread.start(); // this will throw exception.
			} catch (IllegalThreadStateException ise)
			{
			}
		}

		if (m_neighbors != null)
		{
			m_neighbors.stopThreads();
		}
	}

	/**
	 * Waits under the monitor while the queue is empty, then processes one event at a time outside
	 * the lock, so queueEvent callers are not blocked by event processing. An exception from any
	 * event ends the loop and the thread; it is logged unless the broker is exiting.
	 */
	public void run()
	{
		if (m_shutdown)
		{
			return;
		}

		try
		{
			while (!Broker.exiting && !Thread.currentThread().isInterrupted())
			{
				IBEvent evt;

				synchronized (this)
				{
					// Loop rechecks after each wakeup, since notifyAll from queueEvent or
					// stopInterbroker may arrive while the queue is still empty.
					while (m_event_queue.isEmpty() && !Broker.exiting)
					{
						wait();
					}

					// Exiting takes priority over any events still queued.
					if (Broker.exiting)
					{
						return;
					} else
					{
						evt = (IBEvent) m_event_queue.dequeue();
					}
				} // synchronized

				if (InterbrokerConfig.DEBUG)
				{
					BrokerComponent.getComponentContext().logMessage(
							"Processing Event: " + evt, Config.INFO);
				}

				evt.process(this);
			}
		} catch (Exception e)
		{
			if (!Broker.exiting)
			{
				BrokerComponent.getComponentContext().logMessage(e,
																																																																																																																						Config.WARNING);
			}
		}
	}

	public ConfigConnectionMgr getConfigConnectionMgr()
	{
		return m_configMgr;
	}

	public SecurityBean getSecurityBean()
	{
		return m_configMgr.getSecurityBean();
	}

	public void startConfigEventDelivery()
			throws EStartupFailure
	{
		m_configMgr.startEventDelivery();
	}

	/**
	 * return true iff we should not process given msg due to route limit
	 * parameters
	 */
	public boolean isDiscardMessage(long to_id, long from_id, int rte)
	{
		// Synchronizes on m_neighbors so the route-limit decision reads the neighbor state as one
		// consistent view.
		boolean result = false;

		synchronized (m_neighbors)
		{
			result = m_neighbors.isDiscardMessage(to_id, from_id, rte);
		}

		if (InterbrokerConfig.DEBUG)
		{
			System.out.println("Discard Msg(" + m_reg.getClientName(to_id) + ","
					+ m_reg.getClientName(from_id) + "," + rte + ")? " + (result ? "YES" : "NO"));
		}

		return result;
	}

	/**
	 * return true iff indicated client id is a neighboring broker
	 */
	public boolean isNeighbor(long id)
	{
		return m_neighbors.getByID(id) != null;
	}

	// when clone is true the label is cloned before it is modified
	static Label markLabelGuaranteedForNonDurableFT(Label labelParam,
			IClientContext client, ISubject subject, boolean clone)
	{
		// Marks the label guaranteed only when all of these hold: it is not already guaranteed,
		// the client is XOnce, its session version is 28 or higher, its appid is a non-durable
		// subscriber and the subject is not a system subject. For example, a non-guaranteed label
		// from a version-27 session comes back unchanged. With clone false, the caller's label is
		// modified in place.
		Label label = labelParam;
		if (!label.isGuaranteed() &&
				client.isXOnce() == true &&
				client.getClientSessionVer() >= 28 &&
				SessionConfig.isNonDurableSubscriber(client.getAppid()) == true &&
				SessionConfig.isSystemSubject(subject) == false)
		{
			if (clone)
			{
				// Copies first so that the label object the caller still holds is not changed.
				label = (Label) label.clone();
			}
			label.setGuaranteed(true);

			if (InterbrokerConfig.DEBUG)
			{
				System.out
						.println("********Interbroker.markLabelGuaranteedForNonDurableFT:  (label was non-guar) "
								+ " subj= " + subject.getSubjectString()
								+ " label= " + label + " " + client + " "
								+ Thread.currentThread());
			}
		}
		return label;
	}

	/**
	 * Clears the subscription's interbroker mark, then queues a forward only when forwarding is
	 * enabled and the route limit exceeds 1. The label is cloned before marking, with clone false
	 * because the copy already exists, so the subscription's own label stays unmodified.
	 */
	public void subscribeEvent(BrokerSubscription bs)
	{
		bs.setIBMark(false);

		if (InterbrokerConfig.FORWARD_SUBSCRIPTIONS && bs.getLabel().getRouteLimit() > 1)
		{
			Label label = (Label) bs.getLabel().clone();
			label = markLabelGuaranteedForNonDurableFT(label, bs.getClient(),
																																																																																							bs.getSubject(), false);
			queueEvent(new SubscribeEvent(bs.getClientId(), bs.getSubject(),
																																																																																	label));
		}
	}

	/**
	 * Same filter and label handling as subscribeEvent, so removals are queued for exactly the
	 * subscriptions whose additions were queued; the mark is not touched here.
	 */
	public void unsubscribeEvent(BrokerSubscription bs)
	{
		if (InterbrokerConfig.FORWARD_SUBSCRIPTIONS && bs.getLabel().getRouteLimit() > 1)
		{
			Label label = (Label) bs.getLabel().clone();
			label = markLabelGuaranteedForNonDurableFT(label, bs.getClient(),
																																																																																							bs.getSubject(), false);
			queueEvent(new UnsubscribeEvent(bs.getClientId(), bs.getSubject(),
																																																																																		label));
		}
	}

	/**
	 * Queued like the other hooks so it is ordered by virtual time. An ESubscriptionNotFound
	 * raised while building the event is logged as a warning, and nothing is queued.
	 */
	public void notifyCWADSEvent(int eventType, IClientContext cc,
			BrokerSubscription bs)
	{
		if (bs != null)
		{
			bs.setIBMark(false);
		}
		if (InterbrokerConfig.DEBUG)
		{
			System.out.println("CWADS_DEBUG: queueing CWADSEvent type = " + eventType + "\n cc = " + cc);
		}
		try
		{
			queueEvent(new CWADSEvent(eventType, cc, bs));
		} catch (ESubscriptionNotFound esnf)
		{
			BrokerComponent.getComponentContext().logMessage(
					"Error sending cwads event", esnf, Config.WARNING);
		}
	}

	/**
	 * Sends directly, bypassing the event queue, to every active neighbor except excludeBrokerId,
	 * walking the array from last to first. An EGeneralException for one neighbor is caught, so
	 * the remaining neighbors still receive the event.
	 */
	public void sendCWADSEventExcluding(int eventType, IClientContext cc,
			long excludeBrokerId)
			throws EGeneralCWADSException
	{
		if (InterbrokerConfig.DEBUG)
		{
			System.out.println("sendCWADSEventExcluding: sending CWADSEvent type = " +
					eventType + " cc = " + cc + " excludeBrokerId: "
					+ excludeBrokerId);
		}
		BrokerSubscription bs = cc.getDurableBrokerSubscription();
		Neighbor[] activeNeighbors = m_neighbors.getAll();

		for (int i = activeNeighbors.length - 1; i >= 0; --i)
		{
			if ((activeNeighbors[i] != null) && activeNeighbors[i].isActive() &&
					(activeNeighbors[i].getID() != excludeBrokerId))
			{
				try
				{
					if (InterbrokerConfig.DEBUG)
					{
						System.out.println("sendCWADSEventExcluding: sending to: " +
								activeNeighbors[i].getID());
					}
					getIBSession().notifyCWADSUpdate(activeNeighbors[i].getID(),
							new CWADSEvent(eventType, cc, bs));
				} catch (ESubscriptionNotFound esnf)
				{
					BrokerComponent.getComponentContext().logMessage(
							"Error sending cwads event", esnf, Config.WARNING);
				} catch (EGeneralException ege)
				{
				}
			} else
			{
				if (InterbrokerConfig.DEBUG)
				{
					System.out.println("sendCWADSEventExcluding: skipping: " +
							activeNeighbors[i].getID());
				}
			}
		}
	}

	/**
	 * Targets one neighbor. An unknown or inactive broker raises EGeneralCWADSException, a send
	 * failure is wrapped in one, and a missing durable subscription is only logged.
	 */
	public void sendCWADSEvent(int eventType, IClientContext cc, long brokerCCId)
			throws EGeneralCWADSException
	{
		if (InterbrokerConfig.DEBUG)
		{
			System.out.println("CWADS_DEBUG: sending CWADSEvent type = " + eventType + "\n cc = " + cc);
		}
		Neighbor n = m_neighbors.getByID(brokerCCId);

		if ((n != null) && n.isActive())
		{
			try
			{
				BrokerSubscription bs = cc.getDurableBrokerSubscription();
				getIBSession().notifyCWADSUpdate(n.getID(),
						new CWADSEvent(eventType, cc, bs));
			} catch (ESubscriptionNotFound esnf)
			{
				BrokerComponent.getComponentContext().logMessage(
						"Error sending cwads event", esnf, Config.WARNING);
			} catch (EGeneralException ege)
			{
				throw new EGeneralCWADSException(ege.getMessage(), ege);
			}
		} else
		{
			throw new EGeneralCWADSException("Broker is not active");
		}
	}

	/**
	 * The mark is cleared even when forwarding is disabled. Only BrokerSubscription instances are
	 * forwarded, and only when the old or the new route limit exceeds 1, so changes into and out
	 * of forwarding both reach processLabelUpdate. For example, a change from limit 1 to limit 3
	 * is queued.
	 */
	public void labelUpdateEvent(IBrokerSubscription bs, Label newLabelParam)
	{
		Label newLabel = newLabelParam;

		bs.setIBMark(false);

		if (!InterbrokerConfig.FORWARD_SUBSCRIPTIONS)
		{
			return;
		}
		if (bs instanceof BrokerSubscription)
		{
			BrokerSubscription brokerSub = (BrokerSubscription) bs;
			if (((BrokerSubscription) bs).getLabel().getRouteLimit() > 1 ||
					newLabel.getRouteLimit() > 1)
			{
				// The old label is cloned and then marked in place. The new label is marked with
				// clone true, so the caller's newLabelParam is never modified.
				Label oldLabel = (Label) brokerSub.getLabel().clone();
				oldLabel = markLabelGuaranteedForNonDurableFT(oldLabel,
						brokerSub.getClient(), brokerSub.getSubject(), false);
				newLabel = markLabelGuaranteedForNonDurableFT(newLabel,
						brokerSub.getClient(), brokerSub.getSubject(), true);
				queueEvent(new SubjectLabelUpdateEvent(
						((BrokerSubscription) bs).getClientId(),
						((BrokerSubscription) bs).getSubject(), oldLabel,
						newLabel));
			}
		}
	}

	/**
	 * method will be called when a new client initiates contact
	 */
	public void clientConnect(long id, AgentConnection conn)
			throws EConnectFailure
	{
		// Blacklisted ids are refused with code 179 before any neighbor lookup.
		synchronized (m_clientBlacklist)
		{
			if (m_clientBlacklist.get(id) != null)
			{
				throw new EConnectFailure(179,
						SessionConfig.IB_CONNECT_REFUSED);
			}
		}
		// Only ids whose appid equals the broker-connect appid are matched against configured
		// neighbors; other clients pass through without action.
		if (AddrUtil.clientIdToAppid(id) == InterbrokerConfig.BROKER_CONNECT_APPID_SCODE)
		{
			Neighbor n = m_neighbors.getByConnectID(id);

			if (n == null)
			{
				throw new EConnectFailure(179,
						SessionConfig.IB_CONNECT_REFUSED);
			}

			// Hands the incoming agent connection to the matching neighbor.
			n.passiveConnect(conn);
		}
	}

	/**
	 * method will be called when a client disconnects or deregisters
	 */
	public void disconnect(long id)
	{
		// Tries the broker id first, then the connect id; an id matching neither is ignored.
		Neighbor n = m_neighbors.getByID(id);

		if (n == null)
		{
			n = m_neighbors.getByConnectID(id);
		}

		if (n != null)
		{
			m_neighbors.disconnect(n);
		}
	}

	public boolean configConnectionOk(int uid)
	{
		return InterbrokerConfig.CONFIG_SERVER.equals("") &&
				(m_configMgr.getConfigBean().existsBroker(uid));
	}

	/** method will be called when an xonce msg has been fully received */
	public void xOnceMsgReceived(long senderID, long tracking,
			AgentGuarMsgTracker tracker)
	{
		// Messages from senders that are not neighbors are ignored.
		Neighbor n = m_neighbors.getByID(senderID);

		if (n != null)
		{
			n.xOnceMsgReceived(tracking, tracker);
		}
	}

	/**
	 * method will be called when an ib broker is sending an 'ack of acks'
	 */
	public void sendingGuarAck(long ackTracking, long neighborID,
			long msgTracking)
	{
		// Records the ack-of-ack pairing on the neighbor; unknown neighbor ids are ignored.
		Neighbor n = m_neighbors.getByID(neighborID);

		if (n != null)
		{
			n.addGuarAck(ackTracking, msgTracking);
		}
	}

	public void sendingGuarQAck(long ackTracking, long brokerId,
			long msgTracking)
	{
		// Queue counterpart of sendingGuarAck; unknown broker ids are ignored.
		Neighbor neighbor = m_neighbors.getByID(brokerId);
		if (null != neighbor)
		{
			neighbor.addGuarQAck(ackTracking, msgTracking);
		}
	}

	public void xOnceQMsgReceived(long senderID, long tracking,
			AgentQueueMsgTracker tracker)
	{
		// Queue counterpart of xOnceMsgReceived; unknown senders are ignored.
		Neighbor neighbor = m_neighbors.getByID(senderID);
		if (null != neighbor)
		{
			neighbor.xOnceQMsgReceived(tracking, tracker);
		}
	}

	/**
	 * The registrar's in-doubt record is added even when the receiver is not a known neighbor; the
	 * neighbor is updated only if found.
	 */
	public void setMsgInDoubt(long receiverID, long tracking)
	{
		Neighbor neighbor = m_neighbors.getByID(receiverID);
		m_reg.getQMsgStateMgr().addInDoubtMsg(tracking);
		if (null != neighbor)
		{
			neighbor.setQMsgInDoubt(tracking);
		}
	}

	/**
	 * Maps type codes 24 and 25 to their event classes; any other code throws with the code as its
	 * message.
	 */
	public static LogEvent constructIBLogEvent(short type)
			throws EUnknownLogEventType
	{
		switch (type)
		{
		case 24:
			return new GuarAckDoneEvt();

		case 25:
			return new GuarAckXchgEvt();

		default:
			throw new EUnknownLogEventType("" + type);
		}
	}

	/**
	 * process a request from a broker to convert the TCP connection for this
	 * local client into an interbroker connection. throws ThreadDeath to
	 * indicate that the Connection object that called it must exit.
	 * 
	 */
	public void convertEvent(AgentConnection old_con, IMgram m)
			throws EUnexpectedMgram
	{
		/* See if there is a matching interbroker connection. */
		/* If so, convert */
		long cid = old_con.getSecurityContext(m
				.getChannel()).getClientId();
		// Channel is looked up from the client id taken from the mgram's security context.
		int channel = old_con.getChannel(cid);
		// A connect id with no matching neighbor returns without converting and without throwing
		// ThreadDeath.
		Neighbor remote = m_neighbors.getByConnectID(cid);

		if (remote == null)
		{
			return;
		}

		long token;

		try
		{
			// The token is read as a long at offset 0 of the raw body; a body too short for it
			// ends the method through the caught IndexOutOfBoundsException.
			token = ArrayUtil.readLong(m.getRawBody(), 0);
		} catch (IndexOutOfBoundsException e)
		{
			return;
		}

		// A token the neighbor rejects raises EUnexpectedMgram instead of converting.
		if (remote.okToConvert(token))
		{
			if (InterbrokerConfig.DEBUG)
			{
				BrokerComponent.getComponentContext().logMessage(
						"Converting local agent into interbroker",
						Config.INFO);
			}

			AgentConnection new_con = null;

			try
			{
				// If the interbroker connection cannot be built, the conversion is aborted, the
				// old connection is closed and the method returns.
				new_con = new InterbrokerConnection(old_con, remote);
			} catch (IOException e)
			{
				logMessageAndAbortClose(remote, old_con, e);
				return;
			}

			if (InterbrokerConfig.DEBUG)
			{
				BrokerComponent.getComponentContext().logMessage(
						"Passive convert created " +
								new_con.getListener() + " for " + remote,
						Config.INFO);
			}

			// hand these over before connection rejected.
			InterbrokerListener ib_listener = (InterbrokerListener) new_con
					.getAgentListener();
			// Session version, negotiated parameters, partner version, acceptor and input streams
			// are copied so that the new connection continues the old connection's negotiated
			// state on the same link.
			ib_listener.setClientSessionVer(old_con.getAgentListener()
					.getClientSessionVer());
			new_con
					.setNegotiatedConnectParms(old_con
							.getNegotiatedConnectParms());
			new_con.setPartnerProductVersion(old_con.getPartnerProductVersion());
			new_con.setAcceptor(old_con.getAcceptor());

			// copy over the i/p streams
			new_con.getAgentListener().copyInputStreams(old_con.getAgentListener());

			// Cloned so that setting the appid to "Broker" does not alter the old connection's
			// context.
			ClientSecurityContext csc = (ClientSecurityContext) old_con
					.getSecurityContext(m.getChannel()).clone();
			csc.setAppid("Broker");
			new_con.connectSuccess(channel, csc, csc.getClientId());
			try
			{
				// Limit check with 0; EConnectionLimitExceeded is caught and ignored.
				new_con.checkLimits(0, csc.getAppid(), csc);
			} catch (EConnectionLimitExceeded ex)
			{ /* this will not occur */
			}
			new_con.getAgentListener().setCommonSecurityContext(csc);

			// Message protection uses the session key from the cloned context only when QOP
			// security is enabled.
			if (Config.ENABLE_QOPSECURITY)
				new_con.getAgentSender().initMessageProtection(
						csc.getSessionKey());

			/*
			 * tell remote client that we're done and then switch connections in
			 * registrar. since no other messages will be sent until remote
			 * request/response, don't have to worry about requests going to
			 * wrong broker connection in between switching.
			 */
			try
			{
				if (InterbrokerConfig.DEBUG)
				{
					BrokerComponent.getComponentContext().logMessage(
							"Returning ib_convert mgram to " + remote,
							Config.INFO);
				}

				// The convert mgram goes back through the old client registration before
				// prepareDisconnect and disconnect remove it; only after that is the new
				// connection registered under the neighbor's broker id.
				m_reg.getClient(cid).sendThrough(m);
				m_reg
						.prepareDisconnect(cid,
								5);
				m_reg.disconnect(cid, true);

				if (InterbrokerConfig.DEBUG)
				{
					BrokerComponent.getComponentContext().logMessage(
							"ib_convert returned", Config.INFO);
				}

				try
				{
					// An interruption during broker exit is swallowed; otherwise it becomes
					// EInterrupted.
					m_reg.connect(remote.getID(), new_con, true);
				} catch (InterruptedException e)
				{
					if (!Broker.exiting)
					{
						throw new EInterrupted();
					}
				}
			} catch (EClientNotRegistered e)
			{
				logMessageAndAbortClose(remote, old_con, e);
				new_con.close();
				throw new ThreadDeath();
			} catch (EGeneralException e)
			{
				logMessageAndAbortClose(remote, old_con, e);
				new_con.close();
				throw new ThreadDeath();
			} 
      // Activation marks the neighbor active and flags its forwardable subscriptions before the
      // listener starts reading.
      activate(remote.getID());

      if (InterbrokerConfig.DEBUG)
        BrokerComponent.getComponentContext().logMessage(
          "Passive convert starting " +
            new_con.getListener() + " for " + remote, Config.INFO);

      new_con.startListener();
    } 
    else
      throw new EUnexpectedMgram(m);

    // Reached after a successful conversion. The returns for an unknown neighbor, a short body or
    // a failed construction, and the EUnexpectedMgram throw, are the only exits without
    // ThreadDeath.
    throw new ThreadDeath();
  }

  /**
   * Logs only in debug mode, then tells the neighbor the conversion failed and closes the old
   * connection.
   */
  private <T extends IOException>
  void logMessageAndAbortClose(Neighbor remote, AgentConnection old_con, T e)
  {
    if (InterbrokerConfig.DEBUG)
      BrokerComponent.getComponentContext().logMessage(
        "Could not accept connection from " + remote + ": " + e.getMessage(),
          e, Config.WARNING);

    remote.abortConvert();
    old_con.close();
  }

  public InterbrokerSession getIBSession()
  {
    return m_ibs;
  }

  AgentRegistrar getAgentRegistrar()
  {
    return m_reg;
  }

  Neighbors getNeighbors()
  {
    return m_neighbors;
  }

  public INeighbor[] getActiveNeighbors()
  {
    return m_neighbors.getAllActive();
  }

  public INeighbor[] getAllNeighbors()
  {
    return m_neighbors.getAll();
  }

  /**
   * queue a connect event for the given neighbor and token
   */
  void connectEvent(Neighbor n, long token)
  {
    queueEvent(new ConnectEvent(n, token));
  }

  /** return null if not known */
  public Neighbor getNeighborByID(long remote_broker_id)
  {
    return m_neighbors.getByID(remote_broker_id);
  }

  Neighbor getNeighborByConnectID(long id)
  {
    return m_neighbors.getByConnectID(id);
  }

  /**
   * return an array containing all collective names; return null if no
   * collectives were specified
   */
  public String[] getCollectiveNames()
  {
    CollectiveGroup groups[] = m_neighbors.getAllGroups();
    int gcount = groups.length;

    if (gcount > 0)
    {
      String ret[] = new String[gcount];

      for (int i = 0; i < gcount; i++)
      {
        ret[i] = groups[i].getName();
      }

      return ret;
    }

    return null;
  }

  /**
   * Activates the neighbor if known, then locks that client's context and marks each of its
   * subscriptions matching "#" whose route limit exceeds 1 for interbroker forwarding. If
   * lockContext returns null, nothing is marked. Lookup failures become EAssertFailure, and the
   * context is unlocked in finally either way.
   */
  void activate(long id)
  {
    Neighbor n = m_neighbors.getByID(id);

    if (n != null)
    {
      m_neighbors.activate(n);
    }

    // mark live subscriptions for forwarding

    IClientContext cc = m_reg.lockContext(id);

    if (cc != null)
    {
      try
      {
        Vector v = m_reg.subscriptions(id, "#");
        int size = v.size();
        for (int i = 0; i < size; ++i)
        {
          BrokerSubscription bs = (BrokerSubscription) v.elementAt(i);
          if (bs.getLabel().getRouteLimit() > 1)
          {
            bs.setIBMark(true);
          }
        }
      } catch (EInvalidSubjectSyntax e)
      {
        throw new EAssertFailure(prAccessor.getString("STR044") + n + ": " + e, e);
      } catch (EClientNotRegistered e)
      {
        throw new EAssertFailure(prAccessor.getString("STR045") + n + ": " + e, e);
      } catch (EGeneralException ex)
      {
        throw new EAssertFailure(prAccessor.getString("STR047") + n + ": " + ex, ex);
      }
      finally
      {
        cc.unlock();
      }
    }
  }

  /**
   * The clock is incremented before stamping, so the first event gets time 1 and each later one a
   * strictly larger time. notifyAll wakes the run loop waiting on this monitor.
   */
  synchronized void queueEvent(IBEvent event)
  {
    event.setEnqueueVTime(++m_vclock);
    m_event_queue.enqueue(event);
    notifyAll();
  }

  /**
   * Synchronized to read the clock under the same monitor that advances it.
   */
  synchronized long getVTime()
  {
    return m_vclock;
  }

  /** disallow new connects for this */
  void stopConnects(long clientId)
  {
    synchronized (m_clientBlacklist)
    {
      // The stored value is only a non-null marker; clientConnect checks solely whether an entry
      // exists.
      m_clientBlacklist.put(clientId, this);
    }
  }

  /**
   * allow new connects for this id, after a previous stopConnects() call
   */
  void allowConnects(long clientId)
  {
    synchronized (m_clientBlacklist)
    {
      // Removing an absent id leaves the blacklist unchanged.
      m_clientBlacklist.remove(clientId);
    }
  }

  /**
   * Process an incoming "subscribe to subject" notification
   */
  void processSubscribe(SubscribeEvent s)
  {
    long id;
    ISubject subject;
    Label label;
    int rte;
    long vtime;
    CollectiveGroup groups[];
    CollectiveGroup subGroup;

    id = s.getId();
    subject = s.getSubject();
    label = s.getLabel();
    rte = label.getRouteLimit();
    vtime = s.getEnqueueVTime();
    groups = m_neighbors.getAllGroups();
    subGroup = m_neighbors.getGroupByID(id);

    // A group receives the subscription only if the event is strictly newer than the group's
    // creation time and okToForward allows the route limit. For example, an event stamped 7 is
    // skipped for a group created at time 9 and also for one created at time 7.
    for (int i = 0; i < groups.length; ++i)
    {
      if (vtime > groups[i].getCreationVTime() &&
              Neighbors.okToForward(subGroup, groups[i], rte))
      {
        if (InterbrokerConfig.DEBUG)
        {
          System.out.println("Forwarding subscription to " + s.getSubject() +
                  " to group " + groups[i]);
        }
        groups[i].addSubscription(subject, label);
      } 
      else
      {
        if (InterbrokerConfig.DEBUG)
          System.out.println("*Not* forwarding subscription to " +
                  s.getSubject() + " from group " + subGroup + " to group " +
                  groups[i]);
      }
    }
  }

  /**
   * Process an incoming "unsubscribe from subject" notification.
   */
  void processUnsubscribe(UnsubscribeEvent u)
  {
    long id;
    ISubject subject;
    Label label;
    int rte;
    long vtime;
    CollectiveGroup groups[];
    CollectiveGroup subGroup;

    id = u.getId();
    subject = u.getSubject();
    label = u.getLabel();
    rte = label.getRouteLimit();
    vtime = u.getEnqueueVTime();
    groups = m_neighbors.getAllGroups();
    subGroup = m_neighbors.getGroupByID(id);

    // Uses the same two tests as processSubscribe, so a removal reaches exactly the groups the
    // matching addition reached.
    for (int i = 0; i < groups.length; ++i)
    {
      if (vtime > groups[i].getCreationVTime() &&
              Neighbors.okToForward(subGroup, groups[i], rte))
      {
        groups[i].removeSubscription(subject, label);
      }
    }
  }

  /**
   * Process an incoming "label update" event
   */
  void processLabelUpdate(LabelUpdateEvent lu)
  {
    long id;
    long vtime;
    Label fromLabel, toLabel;
    int fromRte, toRte;
    CollectiveGroup groups[];
    CollectiveGroup subGroup;

    id = lu.getId();
    vtime = lu.getEnqueueVTime();
    fromLabel = lu.getOldLabel();
    toLabel = lu.getNewLabel();
    fromRte = fromLabel.getRouteLimit();
    toRte = toLabel.getRouteLimit();
    groups = m_neighbors.getAllGroups();
    subGroup = m_neighbors.getGroupByID(id);

    // Groups created at or after the event's time are skipped. Otherwise okToForward is evaluated
    // for the old and the new route limit: allowed both times updates the subscription, allowed
    // only before removes it under the old label, allowed only after adds it under the new label,
    // and allowed neither time changes nothing. Only SubjectLabelUpdateEvent instances cause any
    // change.
    for (int i = 0; i < groups.length; ++i)
    {
      if (vtime > groups[i].getCreationVTime())
      {
        boolean wasOk = Neighbors.okToForward(subGroup, groups[i], fromRte);
        boolean isOk = Neighbors.okToForward(subGroup, groups[i], toRte);

        if (wasOk)
        {
          if (isOk)
          {
            if (lu instanceof SubjectLabelUpdateEvent)
            {
              groups[i].updateSubscription(
                      ((SubjectLabelUpdateEvent) lu).getSubject(), fromLabel,
                      toLabel);
            }
          } 
          else
          {
            if (lu instanceof SubjectLabelUpdateEvent)
            {
              groups[i].removeSubscription(
                      ((SubjectLabelUpdateEvent) lu).getSubject(), fromLabel);
            }
          }
        } 
        else
        {
          if (isOk)
          {
            if (lu instanceof SubjectLabelUpdateEvent)
            {
              groups[i].addSubscription(
                      ((SubjectLabelUpdateEvent) lu).getSubject(), toLabel);
            }
          }
        }
      }
    }
  }

  /**
   * Process an incoming subscription updated notification.
   */
  void processCWADSUpdate(CWADSEvent cu)
          throws EGeneralException
  {
    CollectiveGroup groups[] = m_neighbors.getAllGroups();
    long vtime = cu.getEnqueueVTime();

    // Sends to each group created before the event; an EGeneralException from any group stops the
    // loop and propagates to the caller.
    for (int i = 0; i < groups.length; ++i)
    {
      if (vtime > groups[i].getCreationVTime())
      {
        groups[i].sendCWADSEvent(cu);
      }
    }
  }

  /**
   * process an incoming "new agent connection" event; note that "client" in
   * IClientContext refers to an agent connection.
   */
  void processConnect(ConnectEvent c)
  {
    // A ConnectEvent without a neighbor is ignored.
    Neighbor n = c.getNeighbor();

    if (n == null)
    {
      return;
    }

    long id = n.getID();
    Message m;

    // The subscription table stays locked across the active check and the whole enumeration, so
    // the transferred list is one consistent snapshot; the finally block also unlocks when the
    // inactive check returns early.
    m_reg.lockSubscriptionTable();

    try
    {
      if (!n.isActive())
      {
        return;
      }

      // Each fragment starts with this broker's id and the SUBJECT_SUBSCRIPTION marker, followed
      // by repeated subject and label pairs.
      m = new Message("$ISYS.IB.subscriptionListXfer");
      m.writeLong(m_reg.getId());
      m.writeShort(SUBJECT_SUBSCRIPTION);
      {
        Enumeration enu = n.getGroup().getSubscriptions();
        IBSubscription sub;

        while (enu.hasMoreElements())
        {
          sub = (IBSubscription) enu.nextElement();

          try
          {
            if (InterbrokerConfig.DEBUG)
            {
              System.out
                      .println("Transferring subscription to " + sub.getSubject());
            }

            // The stream writes the subject into the message body, and the label serializes
            // directly onto the same message, so each pair lands in order.
            WrappedDataOutputStream dos = new WrappedDataOutputStream(m);
            sub.getSubject().writeToStream(dos);
            sub.getLabel().serialize(m);

            /*
             * publish current partial list and begin construction of another
             * list once enough has accumulated
             */
            if (m.getBody().length >= Interbroker.SUB_LIST_FRAG_SIZE)
            {
              // Once a fragment's body reaches SUB_LIST_FRAG_SIZE bytes it is published and a new
              // fragment with the same header begins. For example, a body that grows to 10,050
              // bytes after one pair is sent at once.
              m_ibs.publish(id, m, 0, false);
              m = new Message("$ISYS.IB.subscriptionListXfer");
              m.writeLong(m_reg.getId());
              m.writeShort(SUBJECT_SUBSCRIPTION);
            }
          } 
          catch (ENetworkFailure enf)
          {
            // Network failures are reported only when the broker is not shutting down; the loop
            // continues with the next subscription either way.
            if (!Broker.isInShutdown())
            {
              BrokerComponent.getComponentContext().logMessage(
                      prAccessor.getString("STR048") +
                              sub.getSubject().getSubjectString() + ": " +
                              enf.getMessage(), enf, Config.WARNING);
            }
          } 
          catch (IOException e)
          {
            BrokerComponent.getComponentContext().logMessage(
                    prAccessor.getString("STR048") +
                            sub.getSubject().getSubjectString() + ": " +
                            e.getMessage(), e, Config.WARNING);
          }
        }
      }
    } 
    finally
    {
      m_reg.unlockSubscriptionTable();
    }
    try
    {
      // The last fragment is published even if it holds only the header. The list-end message then
      // carries this broker's id and the event's token.
      m_ibs.publish(id, m, 0, false);
      m = new Message("$ISYS.IB.subscriptionListEnd");
      m.writeLong(m_reg.getId());
      m.writeLong(c.getToken());
      m_ibs.publish(id, m, 0, false);

    } 
    catch (EGeneralException e)
    {
      BrokerComponent.getComponentContext().logMessage(
              prAccessor.getString("STR051") + id +
                      ": " + e.getMessage(), e, Config.WARNING);
    }

    try
    {
      // Durable subscription data is reconciled with the neighbor after the list transfer. An
      // EGeneralCWADSException is logged only in debug mode, while other failures are logged as
      // warnings.
      m_reg.getCWADSMsgHandler().CWADSNeighborHandshake(n.getClient());
    } 
    catch (EGeneralCWADSException e)
    {
      if (InterbrokerConfig.DEBUG)
        BrokerComponent.getComponentContext().logMessage("Received EGeneralCWADSException", e, Config.INFO);
    }
    catch (Exception ex)
    {
      BrokerComponent.getComponentContext().logMessage(
                    "Error reconciling durable subscription data with neighbor "
                            + n.getClient().getAppid() + "/" + n.getClient().getUid(), ex, Config.WARNING);
    }      
  }

  private static Object s_object = new Object();
  private AgentRegistrar m_reg;
  private Neighbors m_neighbors;
  private Queue m_event_queue;
  private MessageSubdispatcher m_msg_processor;
  private Convert m_converter;
  private InterbrokerSession m_ibs;
  /**
   * Virtual clock read and advanced only under this instance's monitor, in queueEvent and
   * getVTime.
   */
  private long m_vclock;
  /**
   * Ids refused by clientConnect, guarded by the table's own monitor.
   */
  private LongHashTable m_clientBlacklist = new LongHashTable();
  private ConfigConnectionMgr m_configMgr;
  /**
   * Type marker written into every subscription-list fragment header.
   */
  static final short SUBJECT_SUBSCRIPTION = 1;
  /**
   * Body size in bytes at which processConnect publishes a fragment and starts another.
   */
  private static final int SUB_LIST_FRAG_SIZE = 10000;
}
