package progress.message.zclient.xonce;

import progress.message.msg.IMgram;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;

/**
 * The client side's answers to the questions of MgramTrace (MgramTrace
 * loads it by name outside the broker): what it can tell from the
 * client's own connection. Client ids of other clients and load balancing
 * data are known to the broker only.
 */
public class ClientMgramTraceHelper implements IMgramTraceHelper
{
    public ClientMgramTraceHelper()
    {
    }

    public String getSocketId(BaseConnection c)
    {
        if (c instanceof Connection)
        {
            try
            {
                // A connection without a socket context throws here; that case falls through to
                // -1.
                return Long.toString(((Connection) c).getSocketId());
            }
            catch (RuntimeException e)
            {
                // not connected: no context yet
            }
        }
        // -1 for a connection that is not a client Connection or not yet connected.
        return "-1";
    }

    public String getApplicationId(BaseConnection c, IMgram m)
    {
        if (c instanceof Connection)
            return ((Connection) c).getApplicationId();
        // ??? marks a connection that is not a client Connection.
        return "???";
    }

    public String getUserId(BaseConnection c, IMgram m)
    {
        if (c instanceof Connection)
        {
            ClientSecurityContext csc = ((Connection) c).getSecurityContext();
            // A client with no security context yet reports UNREGISTERED.
            return (csc == null) ? "UNREGISTERED" : csc.getUid();
        }
        return "???";
    }

    public String getUserFromClientId(long id)
    {
        // -1 means no parent; any other id is shown as the number itself.
        return (id == -1) ? "NO_PARENT" : Long.toString(id);
    }

    public String getLBSInfo(IMgram m)
    {
        // Always empty: the client has no load balancing data.
        return "";
    }
}
