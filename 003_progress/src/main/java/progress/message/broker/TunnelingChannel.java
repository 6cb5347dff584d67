/*
 * Serves requests to open a new tunneling channel for a client that is already connected to the
 * broker. handleMessage reads the request body and finds the requesting client through the
 * AgentRegistrar. It checks that client's connection, socket id, uid and session limit, then asks
 * the connection's listener to create the channel while holding that listener's critical connect
 * region lock. Each path through the method tries to send a reply on the receiving session: either
 * a success message carrying the new channel's security context, or a failure message with an
 * error code and text from the private builders. When no handler has replied, the finally block
 * sends a generic failure.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EGeneralException;
import progress.message.client.ESessionLimitExceeded;
import progress.message.client.ESocketIdMismatch;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.EUserAlreadyConnectedPendingReconnect;
import progress.message.util.DebugState;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IErrorCodes;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * Handler for new tunneling channel.
 */
public final class TunnelingChannel extends DebugObject implements IMessageHandler, IErrorCodes
{
    /**
     * Registry used to look up client contexts by numeric id, both for the requestor and for the
     * client id collision check.
     */
    private AgentRegistrar    m_reg;
    
    /**
     * Verbose trace switch, set from bit 0x40 of the inherited debugFlags. It gates most of the
     * per-request and per-error debug output.
     */
    private boolean DEBUG1;
    /**
     * Trace switch set from bit 0x20 of debugFlags; it only gates the client id collision message.
     */
    private boolean DEBUG0;
    
    TunnelingChannel(AgentRegistrar reg)
    {
        // The debug object is named only when global debugging is on; otherwise null is passed to
        // the superclass.
        super((DebugState.GLOBAL_DEBUG_ON) ? "TunnelingChannel" : null);
        
        m_reg = reg;
        DEBUG1   = (debugFlags & 0x40) > 0;
        DEBUG0   = (debugFlags & 0x20) > 0;
    }

  /**
   * Handle a request for a new tunneling channel.
   * @param s Session the message was received on
   * @param env Envelope the message was received with
   */
  public void handleMessage(Session s, Envelope env)
  {
    // Set to true by every handler after its reply attempt, even if that reply failed. The finally
    // block then knows not to send a second reply.
    boolean replied = false;
    
    // Declared outside the try so the EUserAlreadyConnected handler can still use them for the
    // collision check and its debug text. Both stay null if reading failed before they were set.
    String uid   = null;
    String appid = null;
    
    try
    {
      // Parse the arguments
      Message      req       = env.getMessage();
      // The requesting client's id comes from the envelope subject, not from the message body.
      long         requestor = AddrUtil.getIdFromAdmin(env.getSubject());
      // Fields must be read in exactly this order: socket id, uid, appid, channel number, parent
      // id. The version-dependent flags and ack mode come after them, further down.
      long         socketId  = req.readLong();
      uid                    = req.readUTF();
      appid                  = req.readUTF();
      int          channel   = req.readInt();
      long parentID = req.readLong();
     
      // debug
      if (DEBUG1)
      {
          String requestordata = null;
          try
          {
              // Lookup made only to enrich the debug text. A failure here is logged and does not
              // stop the request.
              IClientContext requestorcc = m_reg.getClient(requestor);
              requestordata = requestorcc.getUid() + "/" + requestorcc.getAppid();
          }
          catch (Exception e)
          {
              debug("requestor not available error = " + e.getMessage(), e);
          }
          debug("in handleMessage()\n requestorid = " + requestor + " requestor = " + requestordata + "\n" +
                " new channel = " + channel +
                " new channel uid = " + uid + " new channel appid = " + appid);
      }
  
      // Find the requestor context
      IClientContext cc = m_reg.getClient(requestor);
  
      // Make sure the requestor is known
      if (cc != null)
      {
         // Read the resume and database flags for newer client session versions
         short flags = 0;
         // Both stay 0 for older client session versions that do not send these fields.
         short ackMode = 0;
         // Version 25 and later clients append a short of flags; version 26 and later also append
         // a short ack mode. Reading without checking the version would misread older requests.
         if (cc.getClientSessionVer() >= 25)
         {
            flags = req.readShort();
         }
  
         // Get ack mode for newer client session versions
         if (cc.getClientSessionVer() >= 26)
         {
            ackMode = req.readShort();
         }
  
         // The requestor must still have a live connection; the channel is created through that
         // connection's listener.
         AgentConnection ac = cc.getConnection();
  
         if (ac == null)
         {
           // Sent to the client as ERR_UNABLE_TO_CONNECT by the generic Exception handler.
           throw new Exception(prAccessor.getString("STR268"));
         }
  
         // Validate the supplied socket id
         if (ac.getSocketId() != socketId)
         {
           // The socket id in the request must equal the requestor's current connection socket id.
           // Example: request socket id 7 with connection socket id 8 is rejected with
           // ERR_SOCKET_ID_MISMATCH.
           throw new ESocketIdMismatch(prAccessor.getString("STR269"));
         }
  
         // Validate the supplied uid against the request subject
         if (!uid.equals(env.getMessage().getSubject().extractSubjectLevel(2)))
         {
           // The uid in the body must match the second level of the message subject.
           throw new Exception(prAccessor.getString("STR270"));
         }
         
         // bit 4 is the resume flag
         boolean resumed = ((flags & 4) > 0);
         // check for distributed database failover flags (low two bits)
         int dbLimitExc = flags & 3;
         
            // DEBUG is inherited from the superclass, unlike DEBUG0 and DEBUG1 which are set in
            // the constructor.
            if (DEBUG)
            {
                // Example: flags 6 gives resumed true (6 & 4 = 4) and dbLimitExc 2 (6 & 3).
                debug("uid= " + uid + " appid= " + appid + " dblimitexc= " + dbLimitExc + " flags= " + flags);
            }
            
         // A limit of 0 or less turns off the per-connection session check.
         if (Config.MAX_SESSIONS_PER_CONNECTION > 0)
         {
            // Resumed channels are never counted against the limit. Example: limit 10, the
            // connection already has 10 JMS sessions, and appid contains "$SESSION$" gives
            // ESessionLimitExceeded.
            if (!resumed && AgentConnection.getJMSSessionCount(cc.getId()) >= Config.MAX_SESSIONS_PER_CONNECTION
            	&& appid.indexOf("$SESSION$") != -1)
            	// If appid does not contain jms session tag
            	// then this is not a session which is being created
            {
               // The configured limit is appended to the message text, which is returned to the
               // client with ERR_MAX_SESSION_LIMIT_EXCEEDED.
               throw new ESessionLimitExceeded(prAccessor.getString("MAX_SESSION_LIMIT_ERROR")
                     + Config.MAX_SESSIONS_PER_CONNECTION);
            }
         }

      	// The lock object comes from the connection's listener, so channel creation is serialized
      	// with any other code that holds the same lock.
      	Object criticalConnectRegionLock = ac.getAgentListener().getCriticalConnectRegionLock();
      	ClientSecurityContext csc;
      	
      	// Only channel creation runs under the lock; the reply is sent after the lock is released.
      	synchronized(criticalConnectRegionLock)
      	{
            // Create a new channel and get the ID
            csc = ac.getAgentListener().newChannelConnection(channel, uid, appid,parentID,resumed, ackMode, dbLimitExc);
        }      	
        

        if (DEBUG1)
        {
            debug("handleMessage() successful \n new channel = " + channel +
                " new channel uid = " + uid + " new channel appid = " + appid);
        }
        
        try
        {
            // A failed reply is only logged, and the new channel is kept.
            s.reply(makeSuccessResponse(csc),env);
        }
        catch (IOException e)
        {
            if (!Broker.isInShutdown())
            	BrokerComponent.getComponentContext().logMessage(e, Config.WARNING); 
        }
        catch (Exception ex)
        {
            BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING);
        }
        // Set after the reply try/catch, so the finally block does not send another reply.
        replied = true;
      }
      else
      {
        // An unknown requestor id is reported to the client as ERR_UNABLE_TO_CONNECT through the
        // generic handler.
        throw new Exception(prAccessor.getString("STR267"));
      }
    }
    catch (EUserAlreadyConnected ex)
    {
        // this is an exception that is thrown if the user is already connected.
        try
        {
            // Logged through debug() directly, so this goes through the debug object even when
            // DEBUG1 is off.
            debug("handleMessage() received " + ex + " for " + uid + "/" + appid, ex);
            
            // The pending-reconnect subclass gets its own error code; every other
            // already-connected case uses ERR_ALREADY_CONNECTED.
            int errCode = (ex instanceof EUserAlreadyConnectedPendingReconnect) ?
                            ERR_ALREADY_CONNECTED_PENDING_RECONNECT : ERR_ALREADY_CONNECTED;
            
            // We need to determine if the errmsg is because of a collision of client id's. If we find
            // out that is the case, we need to tell the client so.
            boolean collision = false; 
            try
            {
                // The uid/appid pair is mapped to a client id. If the client registered under that
                // id has a different uid, or an appid that does not start with this appid, two
                // distinct clients map to the same id.
                long clientId = SessionConfig.stringToClientId(uid, appid);
                // If no client is found, calling a method on the result throws, and the catch
                // below treats that as no collision.
                IClientContext cc = m_reg.getClient(clientId);
                
                // check if the uid, appid do correspond with the clientId
                if (!cc.getUid().equals(uid) || !cc.getAppid().startsWith(appid))
                {
                	if ( DEBUG0 )
                    {
                        debug("handleMessage() clientid collision " +
                          "detected with\n" + cc.getUid() + "/" + cc.getAppid() + "/" +
                          cc.getId() + "\n" + "and this client " + uid + "/" + appid + "/" +
                          clientId);
                    }
                    collision = true;
                }
            }
            catch (Exception e)
            {
                // ignore it as this method only determines if there is a client id collision
            }
            
            if (collision)
            {
                // The collision variant appends extra fields, so the client can tell a clash of
                // client ids from a plain duplicate login.
                s.reply(makeClientIDCollisionFailureResponse(errCode, ex.toString(), collision),env);
            }
            else
            {
                s.reply(makeFailureResponse(errCode, ex.toString()),env);
            }
        }
        catch (IOException e)
        {
            if (!Broker.isInShutdown())
            	BrokerComponent.getComponentContext().logMessage(e, Config.WARNING); 
        }
        catch (Exception ex1)
        {
            BrokerComponent.getComponentContext().logMessage(ex1, Config.WARNING);
        }
        replied = true;
    }
    catch (EIPAddressLimitExceeded ex)
    {
        // The handlers below all follow the same pattern: optional debug output, one failure reply
        // with an error code, and a reply IOException logged only while the broker is not shutting
        // down.
        if (DEBUG1)
        {
            debug("handleMessage() received EIPAddressLimitExceeded: " +
                                ex.toString(), ex);
        }

        try
        {
            s.reply(makeFailureResponse(ERR_IP_ADDRESS_LIMIT_EXCEEDED, ex.toString()),env);
        }
        catch (IOException e)
        {
            if (!Broker.isInShutdown())
            	BrokerComponent.getComponentContext().logMessage(e, Config.WARNING); 
        }
        catch (Exception ex1)
        {
            BrokerComponent.getComponentContext().logMessage(ex1, Config.WARNING);
        }
        replied = true;
    }
    
    catch (EConnectionLimitExceeded ex)
    {
       if (DEBUG1)
       {
         debug("handleMessage() received EConnectionLimitExceeded: " +
             ex.toString());
       }

       try
       {
         s.reply(makeFailureResponse(ERR_MAX_CONNECT_EXCEEDED, ex.toString()),env);
       }
       catch (IOException e)
       {
          // This logs the original connection-limit exception, not the IOException raised by the
          // reply.
          if (!Broker.isInShutdown())
        	  BrokerComponent.getComponentContext().logMessage(ex.toString(), ex, Config.WARNING);
       }
       catch (Exception ex1)
       {
           BrokerComponent.getComponentContext().logMessage(ex1.toString(), ex1, Config.WARNING);
       }
       replied = true;
    }
    catch (ESessionLimitExceeded ex)
    {
       if (DEBUG1)
       {
         debug("handleMessage() received ESessionLimitExceeded: " +
             ex.toString());
       }

       try
       {
         // Sends getMessage() rather than toString(), so the client receives only the limit text
         // built above, without the exception class name.
         s.reply(makeFailureResponse(ERR_MAX_SESSION_LIMIT_EXCEEDED, ex.getMessage()),env);
       }
       catch (IOException e)
       {
          if (!Broker.isInShutdown())
        	  BrokerComponent.getComponentContext().logMessage(ex.toString(), ex, Config.WARNING);
       }
       catch (Exception ex1)
       {
           BrokerComponent.getComponentContext().logMessage(ex1.toString(), ex1, Config.WARNING);
       }
       replied = true;
    }
    catch (EClientNotRegistered ex)
    {
      if (DEBUG1)
      {
        debug("handleMessage() received EClientNotRegistered: " +
            ex.toString());
      }

      try
      {
        // A fixed text is sent here instead of the exception text.
        s.reply(makeFailureResponse(ERR_UNABLE_TO_CONNECT,"Client not registered."),env);
      }
      catch (IOException e)
      {
         if (!Broker.isInShutdown())
        	 BrokerComponent.getComponentContext().logMessage(e.toString(), e, Config.WARNING); 
      }
      catch (Exception ex1)
      {
          BrokerComponent.getComponentContext().logMessage(ex.toString(), ex, Config.WARNING);
      }
      replied = true;
    }
    catch (InterruptedException ex)
    {
        if (DEBUG1)
        {
            debug("handleMessage() received InterruptedException: " +
                    ex.toString());
          }

          try
          {
            // A fixed "Interrupted." text is sent; the thread's interrupt status is not restored
            // here.
            s.reply(makeFailureResponse(ERR_UNABLE_TO_CONNECT,"Interrupted."),env);
          }
          catch (IOException e)
          {
             if (!Broker.isInShutdown())
            	 BrokerComponent.getComponentContext().logMessage(ex.toString(), ex, Config.WARNING); 
          }
          catch (Exception ex1)
          {
              BrokerComponent.getComponentContext().logMessage(ex.toString(), ex, Config.WARNING);
          }
          replied = true;
    }
    catch (EInvalidAdminAddress ex)
    {
      if (DEBUG1)
      {
        debug("handleMessage() received EInvalidAdminAddress: " +
                            ex.toString(), ex);
      }

      try
      {
        s.reply(makeFailureResponse(ERR_UNABLE_TO_CONNECT,"Invalid admin address."),env);
      }
      catch (IOException e)
      {
         if (!Broker.isInShutdown())
        	 BrokerComponent.getComponentContext().logMessage(e, Config.WARNING); 
      }
      catch (Exception ex1)
      {
          BrokerComponent.getComponentContext().logMessage(ex1, Config.WARNING);
      }
      replied = true;
    }
    catch (ESocketIdMismatch ex)
    {
      if (DEBUG1)
      {
         debug("handleMessage() received ESocketIdMismatch: " + ex.toString(), ex);
      }

      try
      {
          s.reply(makeFailureResponse(ERR_SOCKET_ID_MISMATCH,ex.toString()),env);
      }
      catch (IOException e)
      {
         if (!Broker.isInShutdown())
        	 BrokerComponent.getComponentContext().logMessage(e, Config.WARNING); 
      }
      catch (Exception ex1)
      {
          BrokerComponent.getComponentContext().logMessage(ex1, Config.WARNING);
      }
      replied = true;
    }
    catch (EConnectFailure ex)
    {
       if (DEBUG1)
       {
          debug("handleMessage() received EConnectFailure: " + ex.toString(), ex);
       }
        
     try
     {
       s.reply(makeFailureResponse(ERR_IB_CONNECT_REFUSED,ex.toString()),env);
     }
     catch (IOException e)
     {
        if (!Broker.isInShutdown())
        	BrokerComponent.getComponentContext().logMessage(e, Config.WARNING); 
     }
     catch (Exception ex1)
     {
         BrokerComponent.getComponentContext().logMessage(ex1, Config.WARNING);
     }
     replied = true;
    }
    catch (EGeneralException ex)
    {
       // Logged as a warning every time, whether or not debugging is on.
       BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING);
       
      try
      {
          s.reply(makeFailureResponse(ERR_UNABLE_TO_CONNECT,ex.toString()),env);
      }
      catch (IOException e)
      {
          if (!Broker.isInShutdown())
        	  BrokerComponent.getComponentContext().logMessage(e, Config.WARNING); 
      }
      catch (Exception ex1)
      {
          BrokerComponent.getComponentContext().logMessage(ex1, Config.WARNING);
      }
      replied = true;
    }
    catch (IOException ex)
    {
        if (DEBUG1)
        {
            debug("handleMessage() received IOException: " +
                ex.toString());
          }
        
      try
      {
        // Catches IOExceptions raised while reading the request or creating the channel. Reply
        // failures inside the earlier handlers are caught there.
        s.reply(makeFailureResponse(ERR_UNABLE_TO_CONNECT,"IOException."),env);
      }
      catch (IOException e)
      {
         if (!Broker.isInShutdown())
        	BrokerComponent.getComponentContext().logMessage(ex.toString(), ex, Config.WARNING); 
      }
      catch (Exception ex1)
      {
          BrokerComponent.getComponentContext().logMessage(ex.toString(), ex, Config.WARNING);
      }
      replied = true;
    }
    catch (Exception ex)
    {
      // Last handler for any other Exception, including the plain Exceptions thrown by the checks
      // above.
      BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING);

      try
      {
        s.reply(makeFailureResponse(ERR_UNABLE_TO_CONNECT,ex.toString()),env);
      }
      catch (IOException e)
      {
         if (!Broker.isInShutdown())
        	 BrokerComponent.getComponentContext().logMessage(ex.toString(), ex, Config.WARNING); 
      }
      catch (Exception ex1)
      {
          BrokerComponent.getComponentContext().logMessage(ex1.toString(), ex1, Config.WARNING);
      }
      replied = true;
    }
    finally
    {
        // Send a generic failure if no reply was sent yet
        if (!replied)
        {
          try
          {
            // Reached only when no handler set replied, for example a Throwable that is not an
            // Exception, or a handler that threw before its reply try block.
            s.reply(makeFailureResponse(ERR_UNABLE_TO_CONNECT,"Unknown failure."),env);
          }
          catch (IOException e)
          {
             if (!Broker.isInShutdown())
            	 BrokerComponent.getComponentContext().logMessage(e, Config.WARNING); 
          }
          catch (Exception ex1)
          {
              BrokerComponent.getComponentContext().logMessage(ex1, Config.WARNING);
          }
        }
    }
  }
 
  // Create a success response
  private Message makeSuccessResponse(ClientSecurityContext csc)
  {
    // Success layout: a leading true, followed by the client security context serialized into the
    // message.
    Message m = new Message();
    
    m.writeBoolean(true);
    
    try
    {
       // A version of -1 is passed to writeToStream. If writing fails, the error is logged and the
       // partly written message is still returned and sent.
       csc.writeToStream(m, (short) -1);
    }
    catch (IOException e)
    {
    	BrokerComponent.getComponentContext().logMessage(e, Config.WARNING); 
    }

    return m;
  }

  // Create a failure response with specified error code and message
  private Message makeFailureResponse(int errcode, String s)
  {
    // Failure layout: a leading false, the int error code, then a UTF text.
    Message m = new Message();

    m.writeBoolean(false);
    m.writeInt(errcode);

    try
    {
      // A null or empty text is replaced with a default, so the client always receives a readable
      // reason.
      if ((s == null) || (s.length() == 0))
      {
        s = "Unable to create connection tunneling channel";
      }

      // An IOException from writing the text is swallowed; the message is then returned with only
      // the flag and code.
      m.writeUTF(s);
    }
    catch (IOException e)
    {
    }

    return m;
  }
  
    // Create a failure response with specified error code, message and an additional boolean indicating
    // possible client id collision
    private Message makeClientIDCollisionFailureResponse(int errcode, String s, boolean collision)
    {
        // Builds on the standard failure layout and appends a byte 1 and the collision flag after
        // the text, so a client that reads only the standard fields still parses the front of the
        // message the same way.
        Message m = makeFailureResponse(errcode, s);
        
        m.writeByte(1);
        m.writeBoolean(collision);

        return m;
    }
}// class TunnelingChannel
