/*
 * Integer constants, each group in its own block of hundreds matching the class in its name
 * prefix: 1000xx Neighbor, 1003xx NeighborClientContext, 1004xx InterbrokerConnection, 1005xx
 * InterbrokerListener. Every value is distinct across all groups.
 */
package progress.message.interbroker;

public class IBCallbackConstants
{
  // Neighbor
  public static final int      Neighbor_XONCE_REDIRECT_MSG_RCVD          = 100000;
  public static final int      Neighbor_XONCE_MSG_RCVD                   = 100001;

  public static final int      Neighbor_STARTING_RECONNECT               = 100002;


  // NeighborClientContext
  public static final int      NeighborClientContext_ENTER_SEND                 = 100300;
  public static final int      NeighborClientContext_SEND_PRIORITY_PUSH         = 100301;
  
  // InterbrokerConnection
  public static final int      InterbrokerConnection_CREATE                    = 100400;
  public static final int      InterbrokerConnection_CLOSE                     = 100401;

  // InterbrokerListener  
  public static final int     InterbrokerListener_handleGroupSubscription   = 100500;
  public static final int     InterbrokerListener_handleGroupSubscriptionBeforeHandling = 100501;
  public static final int     InterbrokerListener_handleGroupSubscriptionAfterHandling = 100502;
  
  
  }
