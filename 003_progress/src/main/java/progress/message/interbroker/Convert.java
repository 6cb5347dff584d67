/*
 * Handles interbroker token-exchange messages whose first byte selects the step. For GET_TOKEN it
 * answers a request. It finds the calling neighbor from the reply subject, reads the peer's role
 * flags and replies with a token from the neighbor's passiveConvert. For DONE it reads a neighbor
 * ID and locks that client's context. If the neighbor is active, it registers the connection with
 * the registrar, router, GS manager and clustered-queue manager, starts delivery and raises a
 * connect event. Both steps store the peer's flags on the neighbor through setPassiveConnectInfo.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.IClientContext;
import progress.message.gr.RouterManager;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.broker.Config;

class Convert extends DebugObject implements IMessageHandler
{

	private static final String ERROR_OCCURRED_IN_HANDLE_MESSAGE_GET_TOKEN = "Error occurred in Handle Message Get Token";
	private static final String COLON = ":";
	private static final String CONVERT_HANDLE_MESSAGE_GET_TOKEN = "Convert.handleMessage(GET_TOKEN): %s primaryRole= %s primaryAcceptor= %s";
	private static final String CONVERT_HANDLE_MESSAGE_GET_TOKEN_NO_MORE_DATA_AVAILABLE = "Convert.handleMessage(GET_TOKEN): no more data available; %s primaryRole= %s sessver of partner= %d";
	private static final String CONVERT_HANDLE_MESSAGE_GET_TOKEN_RETURNING_TOKEN = "Convert.handleMessage(GET_TOKEN): returning token %s primaryRole= %s primaryAcceptor= %s";
	private static final String CONVERT_HANDLE_MESSAGE_DONE = "Convert.handleMessage(DONE): %s primaryRole= %s primaryAcceptor= %s";
	private static final String CONVERT_HANDLE_MESSAGE_DONE_NO_MORE_DATA_AVAILABLE = "Convert.handleMessage(DONE): no more data available; %s primaryRole= %s sessver of partner= %d";
	private static final String CONVERT_HANDLE_MESSAGE_DONE_COMPLETED = "Convert.handleMessage(DONE): completed %s primaryRole= %s primaryAcceptor= %s";
	private static final String CONVERT_1 = "  Convert 1";
	private static final String UNABLE_TO_START_NEW_SENDER = "unable to start new sender: ";

	/**
	 * Step codes carried in the first byte; RESET, like any unlisted value, matches no case in
	 * handleMessage and is ignored.
	 */
	public static final byte RESET     = 0;
  public static final byte GET_TOKEN = 1;
  public static final byte DONE      = 2;


  Convert(Interbroker interbroker)
  {            
    super(DebugState.GLOBAL_DEBUG_ON ? "Convert": null);
    m_interbroker = interbroker;
  }

  public void handleMessage(Session session, Envelope envelope)
  {
    Message message = envelope.getMessage();

    try
    {
      byte messageValue = message.readByte();
      if (InterbrokerConfig.DEBUG && DEBUG)
        {
          debug(message.getSubject() + COLON + messageValue);
        }

      switch (messageValue)
      {
        case GET_TOKEN:
        {
        	handleMessageGetToken(session, envelope, message);
          break;
        }

        case DONE:
        {

          handleMessageDone(message);
          
          break;
        }
      }

    }
    catch (IOException e)
    {
      // if we're in shutdown, ignore exceptions
      // from reading the message
      if (!Broker.isInShutdown())
      {
        // IOExceptions from reading land here, including those raised while parsing GET_TOKEN
        // flags, in which case no reply is sent; they are logged as warnings except during
        // shutdown.
        BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
      }

    }

  }

	private void handleMessageDone(Message message) {

		try
		{
		  AgentRegistrar registrar = m_interbroker.getAgentRegistrar();
		  long id = message.readLong();

		  Neighbor neighbor = m_interbroker.getNeighborByID(id);
		  // The context is locked before any further reads, and processMessageDone unlocks it in
		  // its finally block, so every non-null lock is released even when processing throws.
		  IClientContext clientContext = registrar.lockContext(id);

		  if (clientContext != null)
		  {

		    processMessageDone(message, registrar, id, neighbor,
		        clientContext);
      		  if (InterbrokerConfig.DEBUG)
        		 BrokerComponent.getComponentContext().logMessage(CONVERT_1, Config.INFO);

		  }
		}
		catch (RuntimeException e)
		{

		  // Failures in lookup or processing are swallowed here and logged only when
		  // InterbrokerConfig.DEBUG is set.
		  if (InterbrokerConfig.DEBUG)
      BrokerComponent.getComponentContext().logMessage(UNABLE_TO_START_NEW_SENDER + e.getMessage(),
            e, Config.WARNING);
		}
		catch (IOException e)
		{

		  if (InterbrokerConfig.DEBUG)
      BrokerComponent.getComponentContext().logMessage(UNABLE_TO_START_NEW_SENDER + e.getMessage(),
            e, Config.WARNING);
		}
	}

	private void handleMessageGetToken(Session session, Envelope envelope,
			Message message) throws IOException {
		// Only requests get an answer; a non-request GET_TOKEN is dropped without reading past the
		// step byte.
		if (envelope.isRequest())
		{
		  Message replyMessage = new Message();

		  Neighbor remote = null;
		  long requestId = 0L;
		  try
		  {

		    // The requester is found by the ID embedded in the reply subject; if parsing or lookup
		    // throws, remote stays null and the reply goes out empty.
		    requestId = AddrUtil.getIdFromDirectedSubject(envelope
		        .getReplySubject());
		  
		    remote = m_interbroker.getNeighborByConnectID(requestId);
		  }
		  catch (RuntimeException e)
		  {

		    if (DEBUG)
		    {
		      debug(ERROR_OCCURRED_IN_HANDLE_MESSAGE_GET_TOKEN);
		    }
		  }
		  catch (IOException e)
		  {

		    if (DEBUG)
		    {
		      debug(ERROR_OCCURRED_IN_HANDLE_MESSAGE_GET_TOKEN);
		    }
		  }

		  if (remote != null)
		  {
		    boolean peerPrimaryRole = message.readBoolean();
		    // are we the primary acceptor of the connection requested by the
		    // peer?
		    boolean primaryAcceptor = true;
		    // The primaryAcceptor flag is optional and defaults to true when the message ends
		    // after the role flag.
		    if (message.available() > 0)
		    {
		      primaryAcceptor = message.readBoolean();
		      debugData(CONVERT_HANDLE_MESSAGE_GET_TOKEN, remote,
              peerPrimaryRole, primaryAcceptor);
		    }
		    else
		    {
		    	handleGetTokenNoData(remote, requestId, peerPrimaryRole);
		    }
		    
		    writeReplyMessage(replyMessage, remote, peerPrimaryRole,
				primaryAcceptor);
		  }
		  // A reply is sent for every request; it carries the token only when a neighbor was found
		  // and passiveConvert returned non-zero.
		  session.reply(replyMessage, envelope);
		}
	}

	private void handleGetTokenNoData(Neighbor remote, long requestId,
			boolean peerPrimaryRole) {
		// Only debug output happens here; the session version stays 0 if the client lookup fails,
		// and nothing about the reply changes.
		byte sessionVersion = 0;
		if (DEBUG)
		{

		  try
		  {
		    // look up the peer's session version for the debug output
		    IClientContext clientContext = AgentRegistrar.getAgentRegistrar()
		        .getClient(requestId);
		    sessionVersion = clientContext.getClientSessionVer();
		  }
		  catch (RuntimeException e)
		  {

		    if (DEBUG)
		    {
		      debug(ERROR_OCCURRED_IN_HANDLE_MESSAGE_GET_TOKEN);
		    }
		  }
		  catch (IOException e)
		  {

		    if (DEBUG)
		    {
		      debug(ERROR_OCCURRED_IN_HANDLE_MESSAGE_GET_TOKEN);
		    }
		  }

		  debug(String
		      .format(CONVERT_HANDLE_MESSAGE_GET_TOKEN_NO_MORE_DATA_AVAILABLE, remote
		          .getName(), peerPrimaryRole, sessionVersion));
		}
	}

	private void writeReplyMessage(Message replyMessage, Neighbor remote,
			boolean peerPrimaryRole, boolean primaryAcceptor) {
		long token = remote.passiveConvert();
		// A zero token means none is available: the reply stays empty and the neighbor's connect
		// info is not updated.
		if (token != 0L)
		{
		  // save the primaryRole and primaryAcceptor info in the
		  // neighbor
		  remote.setPassiveConnectInfo(peerPrimaryRole, primaryAcceptor);
		  debugData(CONVERT_HANDLE_MESSAGE_GET_TOKEN_RETURNING_TOKEN, remote,
			  peerPrimaryRole, primaryAcceptor);
		  replyMessage.write(token);
		}
	}

	private void processMessageDone(final Message message,
			final AgentRegistrar registrar, final long id,
			final Neighbor neighbor, final IClientContext clientContext)
			throws IOException {

		try
		{
		  boolean peerPrimaryRole = message.readBoolean();
		  boolean primaryAcceptor = true;
		  // Same optional-flag rule as GET_TOKEN: primaryAcceptor stays true when nothing follows.
		  if (message.available() > 0)
		  {
		    primaryAcceptor = message.readBoolean();
		    debugData(CONVERT_HANDLE_MESSAGE_DONE, neighbor,
            peerPrimaryRole, primaryAcceptor);
		  }
		  else
		  {
		    // nothing more was written.
		    if (DEBUG)
		    {
		      debug(String
		          .format(CONVERT_HANDLE_MESSAGE_DONE_NO_MORE_DATA_AVAILABLE,
		              neighbor.getName(), peerPrimaryRole, clientContext
		                  .getClientSessionVer()));
		    }
		  }
		  // save the primaryRole and primaryAcceptor info in the
		  // neighbor
		  neighbor.setPassiveConnectInfo(peerPrimaryRole, primaryAcceptor);
		  // if the neighbor is active, register the new connection and
		  // start delivery on it
		  if (neighbor.isActive())
		  {
		    // Connect info is saved even for an inactive neighbor, but registration, delivery
		    // start and the connect event happen only when it is active; the connect event is
		    // raised last, after delivery starts.
		    registrar.postConnect(id, clientContext.getChannel());
		    RouterManager routerManager = registrar.getRouterManager();
		    routerManager.getRouteForwarder().onNewConnection(neighbor, true);
		    registrar.getGSManager().onNewConnection(neighbor, true);
		    registrar.getClusteredQueueManager().onNewConnection(neighbor);
		    clientContext.startDelivery(null);
		    m_interbroker.connectEvent(neighbor, neighbor.getToken());
		    debugData(CONVERT_HANDLE_MESSAGE_DONE_COMPLETED, neighbor,
            peerPrimaryRole, primaryAcceptor);
		  }
		}
		finally
		{
		  clientContext.unlock();
		}
	}

	/**
	 * Formats the neighbor's name and both flags into the given pattern, only when DEBUG is set.
	 */
	private void debugData(String format, Neighbor remote,
			boolean peerPrimaryRole, boolean primaryAcceptor) {
		if (DEBUG)
		{
			debug(String
					.format(format,
							remote.getName(), peerPrimaryRole,
							primaryAcceptor));
		}
	}

  private Interbroker m_interbroker;

}
