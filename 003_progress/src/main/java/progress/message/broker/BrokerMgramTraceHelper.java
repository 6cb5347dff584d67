/*
 * Supplies trace text (socket id, application id, user id, client names and tracking info) for a
 * connection and message, choosing a lookup by whether the connection is a Connection or an
 * AgentConnection. Agent connections are resolved through the AgentRegistrar using the client id
 * tied to the message's channel. Failed lookups return "UNREGISTERED", and connections of neither
 * kind give "???".
 */
package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.Connection;
import progress.message.zclient.xonce.IMgramTraceHelper;

/**
 * Implementation class for the interface
 * This class is in the Broker space so it may access all of the others...
 *
 */
public class BrokerMgramTraceHelper implements IMgramTraceHelper
{
    public BrokerMgramTraceHelper()
    {
        
    }

    public String getSocketId(BaseConnection c)
    {
        // Stays -1 for a connection of neither kind; both checks run, so a match on the second
        // overwrites the first.
        long sockId = -1;
        
        if (c instanceof Connection)
        {
            sockId = ((Connection)c).getSocketId();
        }
        
        if (c instanceof AgentConnection)
        {
            sockId = ((AgentConnection)c).getSocketId();
        }

        return Long.toString(sockId);
    }
    
    public String getApplicationId(BaseConnection c, IMgram m)
    {
        String appId;
        if (c instanceof Connection)
        {
            appId = ((Connection)c).getApplicationId();
            return appId;
        }
        
        if (c instanceof AgentConnection)
        {
            appId = BrokerMgramTraceHelper.getApplicationId((AgentConnection)c, m);
            return appId;
        }
        
        // Fallback for a connection that is neither a Connection nor an AgentConnection.
        return "???";
    }
    
    private static String getApplicationId(AgentConnection ac, IMgram m) 
    {
        // An agent connection finds its client through the message's channel, so the same
        // connection can report different clients per message.
        long clientId = ac.getClientId(m.getChannel());
        
        try
        {
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);
            if (cc == null)
            {
                // A null context and any lookup exception both give the same "UNREGISTERED" text.
                return "UNREGISTERED";
            }
            
            return cc.getAppid();
        }
        catch (Exception e)
        {
            return "UNREGISTERED";
        }
        
    }
    
    public String getUserId(BaseConnection bc, IMgram m)
    {
        if (bc instanceof Connection)
        {
            // Any exception while reading the security context is reported as "UNREGISTERED"
            // instead of propagating into trace output.
            try
            {
            Connection c = (Connection)bc;
            return c.getSecurityContext().getUid();
            }
            catch(Exception ecnr)
            {
                //Connection not registered.
                return "UNREGISTERED";
            }
            
        }
        
        if (bc instanceof AgentConnection)
        {
            AgentConnection ac = (AgentConnection)bc;
            long clientId = ac.getClientId(m.getChannel());
            try
            {
                IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);
                if (cc == null)
                {
                    return "UNREGISTERED";
                }
                
                return cc.getUid();
            }
            catch (Exception ecnr)
            {
                return "UNREGISTERED";
            }
        }
        
        return "???";
    }

    public String getUserFromClientId(long id)
    {
        // -1 means there is no parent client, so no registrar lookup is made.
        if (id == -1)
        {
            return "NO_PARENT";
        }
        
        IClientContext cc = null;
        try 
        {
            cc = AgentRegistrar.getAgentRegistrar().getClient(id);
            // Produces "uid/appid"; only EClientNotRegistered is caught, giving "UNREGISTERED-"
            // plus the id, e.g. "UNREGISTERED-42".
            return cc.getUid() + "/" + cc.getAppid();
        } catch (EClientNotRegistered ex) {
            return "UNREGISTERED-" + id;
        }
    }
    public String getLBSInfo(IMgram m)
    {
        // Unmarshals the tracking info carried in the message and uses its toString form as the
        // trace text.
        LBSTrackingInfo groups = LBSTrackingInfo.unmarshalLBTargetWrapper(m);
        return groups.toString();
    }
}
