/*
 * Forwards broker events, such as subscription changes, CWADS events, guaranteed-message acks, and
 * neighbor and config-connection queries, to one IInterbrokerHook implementation held in a
 * volatile static field. initialize loads that implementation by reflection and stores it, setHook
 * can replace it or clear it to null, and isSet reports whether one is installed. Each forwarding
 * method reads the field directly, so a non-null hook must be installed before any of them is
 * called; constructIBLogEvent alone calls the Interbroker class statically and does not need the
 * hook.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import progress.message.client.EConnectFailure;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.security.SecurityBean;
import progress.message.zclient.Connection;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Label;

/**
 * Static entry points that call out to the interbroker implementation, which
 * is loaded reflectively in {@link #initialize(AgentRegistrar)}.
 */
public final class InterbrokerHook
{

	/**
	 * Callers can test this first, because every forwarding method below would throw
	 * NullPointerException while no hook is installed.
	 */
	public static boolean isSet()
	{ return (s_rep != null); }

	public static void subscribeEvent(BrokerSubscription bs)
	{ s_rep.subscribeEvent(bs); }
	public static void unsubscribeEvent(BrokerSubscription bs)
	{ s_rep.unsubscribeEvent(bs); }
	public static void labelUpdateEvent(IBrokerSubscription bs, Label newLabel)
	{ s_rep.labelUpdateEvent(bs, newLabel); }
	public static void notifyCWADSEvent(int eventType, IClientContext cc,
			BrokerSubscription bs)
	{ s_rep.notifyCWADSEvent(eventType, cc, bs); }
	public static void sendCWADSEvent(int eventType, IClientContext cc, long brokerId)
			throws EGeneralCWADSException
	{ s_rep.sendCWADSEvent(eventType, cc, brokerId); }
	public static void sendCWADSEventExcluding(int eventType, IClientContext cc,
			long excludingBrokerId) throws EGeneralCWADSException
	{ s_rep.sendCWADSEventExcluding(eventType, cc, excludingBrokerId); }
	public static boolean isDiscardMessage(long to_id, long from_id, int rte)
	{ return s_rep.isDiscardMessage(to_id, from_id, rte); }
	public static void xOnceMsgReceived(long senderID, long tracking,
			AgentGuarMsgTracker tracker)
	{ s_rep.xOnceMsgReceived(senderID, tracking, tracker); }
	public static void sendingGuarAck(long ackTracking, long neighborID, long msgTracking)
	{ s_rep.sendingGuarAck(ackTracking, neighborID, msgTracking); }
	/**
	 * Calls Interbroker statically rather than through s_rep, so it works even before initialize
	 * has run.
	 */
	public static LogEvent constructIBLogEvent(short type)
			throws EUnknownLogEventType
	{ return Interbroker.constructIBLogEvent(type); }
	public static void convertEvent(AgentConnection c, IMgram m)
			throws EUnexpectedMgram
	{ s_rep.convertEvent(c, m); }
	public static void clientConnect(long id, AgentConnection conn)
			throws EConnectFailure
	{ s_rep.clientConnect(id, conn); }
	public static void disconnect(long id)
	{ s_rep.disconnect(id); }
	public static boolean isNeighbor(long id)
	{ return s_rep.isNeighbor(id); }

	public static INeighbor[] getActiveNeighbors()
	{ return s_rep.getActiveNeighbors(); }
	public static String[] getCollectiveNames()
	{ return s_rep.getCollectiveNames(); }
	public static Connection getConfigConnection()
	{ return s_rep.getConfigConnection(); }
	public static SecurityBean getSecurityBean()
	{ return s_rep.getSecurityBean(); }
	public static void startConfigEventDelivery() throws EStartupFailure
	{ s_rep.startConfigEventDelivery(); }
	public static boolean configConnectionOk(int uid)
	{ return s_rep.configConnectionOk(uid); }

	/**
	 * Looks up Interbroker.initialize reflectively, invokes it with the registrar, and keeps the
	 * returned hook as the implementation for all later forwarding calls.
	 */
	static IInterbrokerHook initialize(AgentRegistrar reg)
			throws EStartupFailure
	{
		// This should be the only place where the hardcoded
		// class name progress.message.interbroker.Interbroker
		// is used for instantiation, and all subsequent calls.
		try
		{
			// The parameter type is the runtime class of reg, so the lookup only finds an
			// initialize method whose declared parameter type is exactly that class.
			final Class[] regclass = { reg.getClass() };
			final Method initMethod = Class.forName("progress.message.interbroker.Interbroker") //$NON-NLS-1$
					.getDeclaredMethod("initialize", regclass); //$NON-NLS-1$
			Object[] regobj = { reg };
			// The null target invokes the method as static; the result is stored before returning
			// so later static calls see it.
			s_rep =
					(IInterbrokerHook)initMethod.invoke(null,
							regobj);
			return s_rep;
		}
		catch(final Exception e)
		{
			// need to treat InvocationTargetException (wrapper)
			Throwable t = e;
			// Method.invoke wraps anything thrown by Interbroker.initialize in
			// InvocationTargetException; unwrapping lets an EStartupFailure from it reach the
			// caller unchanged.
			if(e instanceof InvocationTargetException)
			{
				t = ((InvocationTargetException)e).getTargetException();
			}

			if(t instanceof EStartupFailure)
			{ throw (EStartupFailure)t; }
			else
			{
				// Any other cause, such as a missing class or method or a failed cast, is logged
				// as SEVERE and rethrown as an EStartupFailure whose message ends with the cause's
				// text.
				BrokerComponent.getComponentContext().logMessage(t, Config.SEVERE);
				final String retmsg = prAccessor.getString("STR198") + t; //$NON-NLS-1$
				throw new EStartupFailure(retmsg);
			}
		}
	}

	/**
	 * Needs initialize or setHook to have installed a hook first.
	 */
	static void start() throws EStartupFailure
	{ s_rep.start(); }

	/**
	 * Replaces the interbroker hook implementation.
	 * 
	 * @param rep
	 *            an object which implements the replacement interbroker hook
	 *            calls. This can be null.
	 */
	public static void setHook(IInterbrokerHook rep)
	{ InterbrokerHook.s_rep = rep; }

	// it should never be instantiated
	private InterbrokerHook()
	{}

	/**
	 * volatile so that a hook installed on one thread is seen by other threads calling the
	 * forwarding methods.
	 */
	private static volatile IInterbrokerHook s_rep = null;

	/**
	 * The queue-tracking calls below pass their arguments unchanged to the installed hook, just as
	 * the guaranteed-message calls above do.
	 */
	public static void sendingGuarQAck(long ackTracking, long brokerId,
			long msgTracking)
	{ s_rep.sendingGuarQAck(ackTracking, brokerId, msgTracking); }

	public static void xOnceQMsgReceived(long senderID, long tracking,
			AgentQueueMsgTracker tracker)
	{ s_rep.xOnceQMsgReceived(senderID, tracking, tracker); }

	public static void setMsgInDoubt(long receiverID, long tracking)
	{ s_rep.setMsgInDoubt(receiverID, tracking); }

}
