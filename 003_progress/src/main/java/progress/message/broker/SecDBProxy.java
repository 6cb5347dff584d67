/*
 * Forwards request envelopes to the default session of the config connection and sends the reply
 * back to the original sender. A negative reply (false followed by an exception) goes back instead
 * if there is no config connection, the connection is lost, or the request fails. Envelopes that
 * are not requests get no reply.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.ENotConnected;
import progress.message.interbroker.Interbroker;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * The Proxy class passes on all requests over the config connection and returns the replies.
 */
final class SecDBProxy implements IMessageHandler 
{   
	// ===========================================================================
	public void handleMessage( Session a_session, 
							   Envelope a_envelope )
	{
		Connection zconn = Interbroker.getInterbroker().getConfigZConnection();
		Session sess = null;
		if( zconn!=null )
			sess = zconn.getDefaultSession();
		// Forwards a clone, so the original envelope stays unchanged and can still address the
		// reply.
		Envelope req = (Envelope)a_envelope.protectedClone();
		
		Message rep = null;
		if ( req.isRequest() )
		{
			if ( sess!=null )
			{
				try
				{
					rep = sess.request(req);
				}
				catch (ENotConnected e)
				{
					rep = createReplyMessage(rep);
				}
				catch (EGeneralException e)
				{
					try
					{
						rep = new Message();

						// Send a negative response
						rep.writeBoolean( false );
						// A general failure goes back to the sender as false followed by the
						// caught exception itself.
						rep.writeObject( e );
					}
					catch (IOException e2)
					{ }
				}
			}
			else
			{
				// Send a negative response
				rep = createReplyMessage(rep);
			}
			
			try
			{
				a_session.reply(rep, a_envelope );
			}
			catch (EGeneralException e)
			{
				// Failures to reply while the broker is shutting down are expected, so they are
				// not logged.
				if (!Broker.isInShutdown())
				{
					BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
				}
			}
		}
	}
	
	// ===========================================================================
	private Message createReplyMessage( Message rep )
	{
		try
		{
			// The argument is replaced by a new message. If writing throws IOException, the partly
			// written message is still returned.
			rep = new Message();

			// Send a negative response
			rep.writeBoolean( false );
			rep.writeObject( new EGeneralException( 2904, prAccessor.getString("STR333") ));
		}
		catch (IOException e2)
		{ }
		return rep;
	}
}
