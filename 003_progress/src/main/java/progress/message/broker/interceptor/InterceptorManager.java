/*
 * Connects the broker's message send and receive points to interceptor advisors that
 * initAgentAdvisors loads once and keeps in static fields, together with the local host name, the
 * agent registrar and the legacy-mode flag. Each join-point method uses getInstrumentableMgrams to
 * expand a message into the plain messages it carries, builds an AgentMessageContext for each one
 * with initAgentMessageContext, and passes it to the JMS advisor. Receive points report only
 * messages that are not yet instrumented, and send points report only messages that already are.
 * The join points return early while the JMS advisor is null, so they do nothing before
 * initialization. A producer's peer address is passed to later hops through a sideband property,
 * and updateLGDynamicProperty maps broker setting names onto advisor properties.
 */
package progress.message.broker.interceptor;

import com.bradetec.interceptor.AdvisorRegistrar;
import com.bradetec.interceptor.AgentMessageContext;
import com.bradetec.interceptor.InterceptorException;
import com.bradetec.interceptor.advisors.AgentAdvisor;
import com.bradetec.interceptor.advisors.JMSAdvisor;
import com.bradetec.net.http.HttpClientContext;

import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IClientContext;
import progress.message.broker.IRemoteBroker;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.net.ProgressInetAddress;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.SessionConfig;

public class InterceptorManager
{

	/**
	 * Both advisors are assigned only in initAgentAdvisors and stay null until then.
	 */
	private static JMSAdvisor s_jmsAdvisor;
	private static AgentAdvisor s_agentAdvisor;
	/**
	 * Passed to loadInterceptor and filled with the broker and routing node names just before the
	 * load.
	 */
	private static Properties	s_interceptorProperties	= new Properties();

	/**
	 * Guards the one-time setup block so that repeated calls do not load the interceptor again.
	 */
	private	static boolean					s_init = false;
	private static String					s_host = null;
	private static AgentRegistrar			s_reg = null;
	/**
	 * Switches initAgentMessageContext to the older peer-address format, built as protocol, uid,
	 * "@" and remote address.
	 */
	private	static boolean					s_legacyMode = false;

	/**
	 * getServiceName puts one of these prefixes in front of service names so that queues, topics
	 * and multi-topics with the same name stay distinct.
	 */
	private	static String					TOPIC_PREFIX = "$Topic$";
	private	static String					QUEUE_PREFIX = "$Queue$";
	private	static String					MULTITOPIC_PREFIX = "$MultiTopic$";
	/**
	 * Debug output for the context properties and service names is printed only when this is true.
	 */
	private	static boolean					DEBUG = false;

	public static void initAgentAdvisors( )
	{
		// The legacy flag is read on every call, even after setup is done. It is only ever set to
		// true, never cleared.
		String		legacy = System.getProperty("sonic.mq.interceptor.legacyMode");
		if ((legacy != null) && (legacy.equalsIgnoreCase("true")))
		{
			s_legacyMode = true;
		}

		if (! s_init)
		{
			s_interceptorProperties.setProperty("BROKER_NAME_ATTR", Config.BROKER_NAME);
			s_interceptorProperties.setProperty("ROUTING_NODE_NAME_ATTR", Config.ROUTING_NODE_NAME);

			// The advisors are looked up only after the interceptor class has been loaded with the
			// broker names.
			AdvisorRegistrar.loadInterceptor(Config.LG_SERVER_INTERCEPTOR_CLASS, s_interceptorProperties);

			// 1 = agent advisor, 101 = JMS advisor
			s_agentAdvisor = (AgentAdvisor) AdvisorRegistrar.getInstance(1);
			s_jmsAdvisor = (JMSAdvisor) AdvisorRegistrar.getInstance(101);

			try
			{
				// The host feeds the publisher-side service URL. It falls back to the local host
				// name and then to "localhost".
				s_host = ProgressInetAddress.getLocalHost().getCanonicalHostName();
			}
			catch (UnknownHostException ex)
			{
				s_host = ProgressInetAddress.getLocalHostName();
				if (s_host == null)
				{
					s_host = "localhost";
				}
			}

			// Used later to look up remote brokers when building consumer-side group names.
			s_reg = AgentRegistrar.getAgentRegistrar();

			// Set last, so if an earlier step throws, s_init stays false and a later call repeats
			// the setup.
			s_init = true;
		}
	}

	public static AgentAdvisor getAgentAdvisor()
	{
		return s_agentAdvisor;
	}

	public static JMSAdvisor getJMSAdvisor()
	{
		return s_jmsAdvisor;
	}

	/**
	 * Runs when a topic message arrives from a producer. Batches are synced before they are
	 * expanded, and each carried message is reported as received with publisher-side properties.
	 */
	public static void doActionalPubSubReceiveJointPoint(IMgram msg, IClientContext cc)
	{
		if (!Config.LG_ENABLE) return;

		// Check if already instrumented 
		if (isMessageLGInstrumented(msg)) return;
																    
		if (s_jmsAdvisor == null) return;
																    
		try
		{	
			// System and internal subjects are never reported.
			if ((msg.getSubject() == null) ||
				(msg.getSubject().isAnySystem()) ||
				(msg.getSubject().isSonicMQSubject())) return;
																    
			IMgram[] targetmgs = getInstrumentableMgrams(msg, false, true);
			for (int i = 0; i < targetmgs.length; i++)
			{
				IMgram targetmg = targetmgs[i];
				if (targetmg != null)
				{
					AgentMessageContext	amc = new AgentMessageContext(targetmg);

					// A false result, such as when there is no client context or connection, or
					// for HTTP direct outbound traffic, skips only this message.
					if (initAgentMessageContext(amc, cc, true))
					{
						s_jmsAdvisor.onTopicMessageReceived(amc);
					}
				}
			}
		}
		catch (InterceptorException ie)
		{
			// Failures are logged as warnings and never reach the caller, so message flow
			// continues.
			SessionConfig.logMessage(ie, SessionConfig.WARNING);
		}
		catch (Exception ex)
		{
			SessionConfig.logMessage(ex, SessionConfig.WARNING);
		}
	}


	/**
	 * Queue counterpart of the topic receive point. It reports through onQueueMessageReceived.
	 */
	public static void doActionalP2PReceiveJointPoint(IMgram msg, IClientContext cc)
	{
		if (!Config.LG_ENABLE) return;

		// Check if already instrumented 
		if (isMessageLGInstrumented(msg)) return;
																    
		if (s_jmsAdvisor == null) return;
																    
		try
		{	
			if ((msg.getSubject() == null) ||
				(msg.getSubject().isAnySystem()) ||
				(msg.getSubject().isSonicMQSubject())) return;
																    
			IMgram[] targetmgs = getInstrumentableMgrams(msg, false, true);
			for (int i = 0; i < targetmgs.length; i++)
			{
				IMgram targetmg = targetmgs[i];
				if (targetmg != null)
				{
					AgentMessageContext	amc = new AgentMessageContext(targetmg);

					if (initAgentMessageContext(amc, cc, true))
					{
						s_jmsAdvisor.onQueueMessageReceived(amc);
					}
				}
			}
		}
		catch (InterceptorException ie)
		{
			SessionConfig.logMessage(ie, SessionConfig.WARNING);
		}
		catch (Exception ex)
		{
			SessionConfig.logMessage(ex, SessionConfig.WARNING);
		}
	}


	/**
	 * Runs on delivery of a topic message to a consumer. When the feature is disabled, it strips
	 * the parent stub from the carried messages instead of reporting them.
	 */
	public static void doActionalPubSubSendJointPoint(IMgram msg, IClientContext cc)
	{
		try
		{
			if (Config.LG_ENABLE)
			{
				// Only instrumented messages are reported
				if (!isMessageLGInstrumented(msg)) return;
																	    
				// When the advisor is null, this returns without removing stubs, because the stub
				// branch below runs only when the feature is disabled.
				if (s_jmsAdvisor == null) return;

				try
				{	
					IMgram[] targetmgs = getInstrumentableMgrams(msg, false, false);
					for (int i = 0; i < targetmgs.length; i++)
					{
						IMgram targetmg = targetmgs[i];
						if (targetmg != null)
						{
							AgentMessageContext	amc = new AgentMessageContext(targetmg);

							if (initAgentMessageContext(amc, cc, false))
							{
								s_jmsAdvisor.onTopicMessageSent(amc);
							}
						}
					}
				}
				catch (InterceptorException ie)
				{
					SessionConfig.logMessage(ie, SessionConfig.WARNING);
				}
			}
			else
			{
				// LG is not enabled, but we need to remove parent stub now!
				removeTargetMgs(msg);
			}
		}
		catch (Exception ex)
		{
			SessionConfig.logMessage(ex, SessionConfig.WARNING);
		}
	}

	/**
	 * Queue counterpart of the topic send point. It reports through onQueueMessageSent.
	 */
	public static void doActionalP2PSendJointPoint(IMgram msg, IClientContext cc)
	{
		try
		{
			if (Config.LG_ENABLE)
			{
				// Only instrumented messages are reported
				if (!isMessageLGInstrumented(msg)) return;

				if (s_jmsAdvisor == null) return;

				try
				{	
					IMgram[] targetmgs = getInstrumentableMgrams(msg, false, false);
					for (int i = 0; i < targetmgs.length; i++)
					{
						IMgram targetmg = targetmgs[i];
						if (targetmg != null)
						{
							AgentMessageContext	amc = new AgentMessageContext(targetmg);

							if (initAgentMessageContext(amc, cc, false))
							{
								s_jmsAdvisor.onQueueMessageSent(amc);
							}
						}
					}
				}
				catch (InterceptorException ie)
				{
					SessionConfig.logMessage(ie, SessionConfig.WARNING);
				}
			}
			else
			{
				// LG is not enabled, but we need to remove parent stub now!
				removeTargetMgs(msg);
			}
		}
		catch (Exception ex)
		{
			SessionConfig.logMessage(ex, SessionConfig.WARNING);
		}
	}

	/**
	 * Expands the message without syncing batches, and clears the stub and instrumented flag only
	 * on carried messages that are still marked as instrumented.
	 */
	private static void removeTargetMgs(IMgram msg)
	{
		IMgram[] targetmgs = getInstrumentableMgrams(msg, false, false);
		for (int i = 0; i < targetmgs.length; i++)
		{
			IMgram targetmg = targetmgs[i];
			if (targetmg != null && isMessageLGInstrumented(targetmg))
			{
				removeParentStub(targetmg);
			}
		}
	}

	/**
	 * Returns true once the context holds the group, service, peer and URL properties, and false
	 * when the message should not be reported. isPublisher is true for receive points (producer
	 * side) and false for send points (consumer side). It throws if the context has no message.
	 */
	private static boolean initAgentMessageContext(AgentMessageContext amc, IClientContext cc, boolean isPublisher) throws InterceptorException
	{
		IMgram						msg = (IMgram)amc.getMessage();
		if (msg == null)
			throw new InterceptorException("Cannot initialize AgentMessageContext for interceptor, message value not set");

		if (cc == null)
		{
			return false;
		}

		AgentConnection			connection = cc.getConnection();
		String					uid = cc.getUid();
		boolean					isHttpD = cc.isHTTPDirect();
		boolean					isIB = cc.isInterbroker();
		boolean					isRB = cc.isRemoteBroker();

		String					acceptorURL = null;
		String					remoteAddress = null;

		// HTTP direct clients have no socket connection, so their remote address comes from a
		// sideband property.
		if (!isHttpD)
		{
			if (connection == null)
			{
				return false;
			}
			acceptorURL = connection.getAcceptorUrl();
			remoteAddress = connection.getSocket().getRemoteAddress();
		}
		else
		{
			remoteAddress = (String)msg.getSidebandData().getProperty("X-HTTP-UserAgentAddrress");
		}


		// Set message payload capture flag
		amc.setProperty("PAYLOAD_CAPTURE_ATTR", AdvisorRegistrar.getDynamicProperty("PAYLOAD_CAPTURE_ATTR"));

		// Publisher side: the group is this broker, and the service is the destination as the
		// producer sees it.
		if (isPublisher)
		{
			// Continue only if not outbound from http direct
			if (isHttpD)
			{
				HttpClientContext	httpcc = (HttpClientContext) cc;
				if (httpcc.isHTTPDirectOutbound())
				{
					return false;
				}
			}

			// For example, routing node "N1" and broker "B1" give the group "N1::B1".
			String		groupName = Config.ROUTING_NODE_NAME + "::" + Config.BROKER_NAME;
			amc.setProperty("NGSO_GROUP_ATTR", groupName);
			// -1 means no subject filter, so a multi-subject keeps its full name. Passing true
			// adds the routing prefix for messages bound to a remote node.
			String serviceName = getServiceName(msg, true, -1);
			amc.setProperty("NGSO_SERVICE_ATTR", serviceName);

			String		path = s_host + "/" + groupName + "/" + serviceName;
			// For example, host "h", group "N1::B1" and service "$Queue$q" give
			// "h/N1$$B1/$Queue$q", because ':' becomes '$' and '|' becomes '+'.
			path = path.replace(':','$').replace('|','+');
			amc.setProperty("SERVICE_URL_ATTR", "sonic://" + path);

			String				peerAddress = null;

			// Outside legacy mode, the producer address from the header wins, and the socket or
			// HTTP remote address is the fallback.
			if (!s_legacyMode)
			{
				if (hasLGHeader(msg))
				{
					// This read also removes the address from the sideband data, so each hop
					// consumes it.
					peerAddress = getLGProducerPeerAddress(msg);
				}

				if (peerAddress == null)
				{
					peerAddress = remoteAddress;
				}

				amc.setProperty("PEER_ADDRESS_ATTR", peerAddress);
			}
			else
			{
				if (!hasLGHeader(msg))
				{
					if (isHttpD)
					{
						peerAddress = "http_direct://" + uid + "@localhost";
					}
					else
					{
						String protocol = useSonicProtocol(acceptorURL);
						if (isIB)
						{
							uid = Config.ROUTING_NODE_NAME + "::" + uid;
						}
						else if (isRB)
						{
							// Add the node name here, not the broker name or stream id
							uid = cc.getNodeNameForRemoteBroker() + "::" + uid;
						}
						peerAddress = protocol + uid + "@" + remoteAddress;
					}

					amc.setProperty("PEER_ADDRESS_ATTR", peerAddress);
					amc.setProperty("PEER_TYPE_ATTR", "PEER_TYPE_QUEUE");
				}
				else
				{
					peerAddress = getLGProducerPeerAddress(msg);
					// With a header but no stored address, HTTP direct clients keep a null peer
					// address, and it is set as null.
					if (peerAddress == null)
					{
						if (!isHttpD)
						{
							peerAddress = remoteAddress;
						}
					}
					else
					{
						// The queue peer type is set only for a header address that came through a
						// plain client connection.
						if (!isIB && !isRB)
						{
							amc.setProperty("PEER_TYPE_ATTR", "PEER_TYPE_QUEUE");
						}
					}
					amc.setProperty("PEER_ADDRESS_ATTR", peerAddress);
				}
			}

			if (DEBUG)
			{
				System.out.println("DEBUG: SI setting group name = " + amc.getProperty("NGSO_GROUP_ATTR"));
				System.out.println("DEBUG: SI setting service name = " + amc.getProperty("NGSO_SERVICE_ATTR"));
				System.out.println("DEBUG: SI setting provider url = " + amc.getProperty("SERVICE_URL_ATTR"));
			}
		}
		else
		{
			// Consumer side: the peer is whoever the message is delivered to, so the details come
			// from that connection.
			AgentConnection	conn = cc.getConnection();
			boolean				isInstrumentedClient = false;
			boolean				isJMSNodeRequired = false;
			if (conn != null)
			{
				isInstrumentedClient = conn.getLGInstrumentationEnabled();
				// 1 = JMS downstream node type
				isJMSNodeRequired = (conn.getLGDownStreamNodeType() == 1);
			}

			String		protocol = useSonicProtocol(acceptorURL);
			String		peerAddress = remoteAddress;

			String		groupName = null;
			String serviceName = null;

			// For broker-to-broker delivery, the group names the other broker. Interbroker
			// delivery uses the routing node plus uid, and a remote broker uses its own node and
			// broker names.
			if (isIB || isRB)
			{
				amc.setProperty("PEER_ADDRESS_ATTR", peerAddress);
				if (isIB)
				{
					groupName = Config.ROUTING_NODE_NAME + "::" + uid;
				}
				else
				{
					IRemoteBroker rb = s_reg.getRouterManager().getRemoteBroker(cc.getId());
					groupName = rb.getNodeName() + "::" + rb.getBrokerName();
				}
				amc.setProperty("NGSO_GROUP_ATTR", groupName);
				serviceName = getServiceName(msg, isIB, cc.getSubjectFilterId());
				amc.setProperty("NGSO_SERVICE_ATTR", serviceName);
			}
			else if (isInstrumentedClient)
			{
				// For clients that need a JMS node, the peer is the destination itself, with
				// temporary destinations grouped together. Group and service stay null on this
				// path.
				if (isJMSNodeRequired)
				{
					ISubject			subject = msg.getSubject();

					if (subject.isTemporary())
					{
						if (subject.isQueue())
						{
							peerAddress = "TemporaryQueues";
						}
						else
						{
							peerAddress = "TemporaryTopics";
						}
					}
					else
					{
						peerAddress = subject.getJMSName();
					}

					amc.setProperty("PEER_ADDRESS_ATTR", peerAddress);
					amc.setProperty("PEER_TYPE_ATTR", (msg.getSubject().isQueue() ? "PEER_TYPE_QUEUE":
																					 "PEER_TYPE_TOPIC"));
					// Stored in the sideband so that a later publisher-side pass can read it
					// through getLGProducerPeerAddress.
					setLGProducerPeerAddress(msg, peerAddress);
				}
				else
				{
					amc.setProperty("PEER_ADDRESS_ATTR", peerAddress);
					groupName = uid;
					amc.setProperty("NGSO_GROUP_ATTR", groupName);
					serviceName = getServiceName(msg, false, cc.getSubjectFilterId());
					amc.setProperty("NGSO_SERVICE_ATTR", serviceName);
				}
			}
			else
			{
				if (!s_legacyMode)
				{
					amc.setProperty("PEER_ADDRESS_ATTR", peerAddress);
					groupName = uid;
					amc.setProperty("NGSO_GROUP_ATTR", groupName);
					serviceName = getServiceName(msg, false, cc.getSubjectFilterId());
					amc.setProperty("NGSO_SERVICE_ATTR", serviceName);
				}
				else
				{
					peerAddress = protocol + uid + '@' + peerAddress;
					amc.setProperty("PEER_ADDRESS_ATTR", peerAddress);
					amc.setProperty("PEER_TYPE_ATTR", "PEER_TYPE_QUEUE");
					// Legacy consumers also store the address they were given, for the next hop.
					setLGProducerPeerAddress(msg, peerAddress);
				}
			}

			if (amc.getProperty("SERVICE_URL_ATTR") == null)
			{
				String		path = peerAddress + "/" + groupName + "/" + serviceName;
				path = path.replace(':','$').replace('|','+');
				amc.setProperty("SERVICE_URL_ATTR", protocol + path);
			}

			if (DEBUG)
			{
				System.out.println("DEBUG: CI setting group name = " + amc.getProperty("NGSO_GROUP_ATTR"));
				System.out.println("DEBUG: CI setting service name = " + amc.getProperty("NGSO_SERVICE_ATTR"));
				System.out.println("DEBUG: CI setting provider url = " + amc.getProperty("SERVICE_URL_ATTR"));
			}
		}

		return true;
	}

	private static String useSonicProtocol(String acceptorURL)
	{
		String protocol = "sonic://";
		int idx = 0;
		
		if ((acceptorURL != null) && ((idx = acceptorURL.indexOf("://")) != -1))
		{
			protocol = acceptorURL.substring(0, idx + 3);
		}
		
		return protocol;
	}


	/**
	 * Maps broker setting names onto advisor dynamic properties. Unknown names are ignored.
	 */
	public static void updateLGDynamicProperty(String property, Object value)
	{
		if (property.equals("INTERCEPTOR_DEBUG"))
		{
			AdvisorRegistrar.updateDynamicProperty("INTERCEPTOR_DEBUG_ATTR", value);
		}
		else if (property.equals("EVENTS_LOG_FILE"))
		{
			AdvisorRegistrar.updateDynamicProperty("EVENTS_LOG_FILE_ATTR", value);
		}
		else if (property.equals("PAYLOAD_CAPTURE"))
		{
			String	type = (String)value;
			// Null or "NONE" turns capture off. HEADER, BODY and ALL match in any case. Any other
			// value returns early and leaves the current setting as it is.
			if (type != null && (! type.equalsIgnoreCase("NONE")))
			{
				if (type.equalsIgnoreCase("HEADER"))
				{
					type = "PAYLOAD_CAPTURE_ATTR_HEADER";
				}
				else if (type.equalsIgnoreCase("BODY"))
				{
					type = "PAYLOAD_CAPTURE_ATTR_BODY";
				}
				else if (type.equalsIgnoreCase("ALL"))
				{
					type = "PAYLOAD_CAPTURE_ATTR_ALL";
				}
				else
				{
					return;
				}
			}
			else
			{
				type = "PAYLOAD_CAPTURE_ATTR_NONE";
			}
			AdvisorRegistrar.updateDynamicProperty("PAYLOAD_CAPTURE_ATTR", type);
		}
		else if (property.equals("ACTIONAL_INTERCEPTOR"))
		{
			AdvisorRegistrar.updateDynamicProperty("ACTIONAL_INSTRUMENTATION_ATTR", value);
		}
	}

	/**
	 * Checks only the first carried message, so in a batch the first entry stands for the whole
	 * batch. Returns false when nothing is carried.
	 */
	public static boolean isMessageLGInstrumented(IMgram msg)
	{
		IMgram		msgToCheck = getInstrumentableMgrams(msg, true, false)[0];
		if (msgToCheck == null)
		{
			return false;
		}

		return (msgToCheck.isInstrumented());
	}

	/**
	 * Uses the read-only sideband view, so the check does not alter the message.
	 */
	private static boolean hasLGHeader(IMgram msg)
	{
		if ((msg != null) && (msg.hasSidebandData()))
		{
			return (msg.getSidebandDataReadOnly().getProperty("LG_Header") != null);
		}
		return false;
	}

	/**
	 * Reads the producer address and also removes it from the sideband data. Returns null when
	 * there is no sideband data or no address.
	 */
	private static String getLGProducerPeerAddress(IMgram msg)
	{
		String	ret = null;

		if ((msg != null) && (msg.hasSidebandData()))
		{
			Hashtable	props = msg.getSidebandData().getProperties();
			ret = (String)props.remove("LG_Header_Producer_PeerAddress");
			msg.getSidebandData().setProperties(props);
		}
		return ret;
	}

	private static void setLGProducerPeerAddress(IMgram msg, String peerAddress)
	{
		if (msg != null)
		{
			Hashtable props = msg.getSidebandData().getProperties();
			props.put("LG_Header_Producer_PeerAddress", peerAddress);
			msg.getSidebandData().setProperties(props);
		}
	}


	/**
	 * Builds the prefix plus the destination name. For example, queue "orders" gives
	 * "$Queue$orders", or "<routing>::$Queue$orders" when the prefix is requested and the message
	 * goes to a remote node.
	 */
	private static String getServiceName(IMgram msg, boolean needRemoteNodePrefix, long subjectFilterId)
	{
		String				prefix = null;
		String serviceName = null;
		ISubject			subject = msg.getSubject();

		if (DEBUG)
		{
			System.out.println("DEBUG: InterceptorManager.getServiceName(): un-filtered subject = " +
							   subject.getJMSName() + ", is temp = " + subject.isTemporary());
		}

		if (subject.isMultiSubject())
		{
			ISubjectFilter filter = null;
			ISubject filteredSubject = subject;
			// With a filter id, the multi-subject is narrowed to the part that the subscriber's
			// filter selects.
			if (subjectFilterId != -1)
			{
				filter = msg.getBrokerHandle().getSubjectFilter(subjectFilterId);
			}

			if (filter != null)
			{
				filteredSubject = filter.filter(subject);

				if (DEBUG)
				{
					System.out.println("DEBUG: InterceptorManager.getServiceName(): filtered subject = " +
									   filteredSubject.getJMSName() + ", is temp = " + filteredSubject.isTemporary());
				}
			}
			
			if (filteredSubject.isMultiSubject())
			{
				prefix = MULTITOPIC_PREFIX;
			}
			else
			{
				prefix = TOPIC_PREFIX;
			}

			// A match at index 0 is not counted, because lastIndexOf must be greater than 0.
			if (filteredSubject.isTemporary() ||
				(filteredSubject.getJMSName().lastIndexOf("HttpProtocolHandlerResponse") > 0))
			{
				serviceName = "TemporaryTopics";
			}
			else
			{
				serviceName = filteredSubject.getJMSName();

				// Strips the leading "MULTITOPIC:" so that only the subject list remains.
				if (serviceName.startsWith("MULTITOPIC:"))
				{
					serviceName = serviceName.substring("MULTITOPIC:".length());
				}
			}
		}
		else if (subject.isQueue())
		{
			if (subject.isTemporary() ||
				(subject.getJMSName().lastIndexOf("HttpProtocolHandlerResponse") > 0))
			{
				serviceName = "TemporaryQueues";
			}
			else
			{
				serviceName = subject.getJMSName();
			}

			prefix = QUEUE_PREFIX;
		}
		else
		{
			if (subject.isTemporary() ||
			   (subject.getJMSName().lastIndexOf("HttpProtocolHandlerResponse") > 0))
			{
				serviceName = "TemporaryTopics";
			}
			else
			{
				serviceName = subject.getJMSName();
			}
			prefix = TOPIC_PREFIX;
		}

		if (needRemoteNodePrefix && msg.forRemoteNode(Config.ROUTING_NODE_NAME))
		{
			return msg.getRouting() + "::" + prefix + serviceName;
		}

		return prefix + serviceName;
	}

	/**
	 * The instrumented flag is cleared even when the message has no sideband data.
	 */
	public static void removeParentStub(IMgram msg)
	{
		if (msg.hasSidebandData())
		{
			Hashtable properties = msg.getSidebandData().getProperties();
			properties.remove("LG_PARENT_SITE_STUB");
			msg.getSidebandData().setProperties(properties);
		}
		msg.setInstrumented(false);
	}

	/**
	 * Always returns a non-null array with at least one slot. An unknown type, an unmatched
	 * operation or any error gives a single null slot. firstOnly limits the array to one entry,
	 * and syncBatch syncs a batch before reading it.
	 */
	private static IMgram[] getInstrumentableMgrams(IMgram msg, boolean firstOnly, boolean syncBatch)
	{
		IMgram[] targetMgrams = null;

		try
		{
			// Message types: 2 and 12 are plain messages, 25 an operation, 27 a batch
			switch (msg.getType())
			{
			case 2:
			case 12:
				targetMgrams = new IMgram[1];
				targetMgrams[0] = msg;
				break;

			case 25:
				{
					IOperationHandle	iOpHandle = msg.getOperationHandle();
					switch(iOpHandle.getOperationType())
					{
					case 3:
					case 13:
					case 14:
						targetMgrams = new IMgram[1];
						// Only the operation's first message is taken.
						targetMgrams[0] = (IMgram)msg.getOperationHandle().getMgramList().getFirst();
						break;
					}
				}
				break;

			case 27:
				{
					IBatchHandle	batch = msg.getBatchHandle();
					if (syncBatch)
					{
						batch.syncBatch();
					}

					// A batch of 3 with firstOnly false gives 3 slots. If the iterator yields
					// fewer than the batch size, the trailing slots stay null, and callers skip
					// null slots.
					targetMgrams = new IMgram[firstOnly ? 1 : batch.getBatchSize()];
					Iterator iter = batch.getBatchIterator();
					for (int i = 0; iter.hasNext(); i++)
					{
						targetMgrams[i] = (IMgram)iter.next();
						if (firstOnly)
							break;
					}
				}
				break;
			}
		}
		catch (Throwable t)
		{
			// Any failure is logged and ends in the single-null result, which callers treat as
			// nothing to report.
			SessionConfig.logMessage(t, SessionConfig.WARNING);
		}

		if (targetMgrams == null)
		{
			targetMgrams = new IMgram[1];
			targetMgrams[0] = null;
		}

		return targetMgrams;
	} 
}
