/*
 * Hands out message IDs for one connection. setNewConnectionID sends an admin request on the
 * connection's default session and reads a broker ID and a connection ID from the reply.
 * getNextMessageID then combines the connection ID with a local counter, and fetches a fresh
 * connection ID once that counter passes 65535.
 */
package progress.message.broker.stomp.agent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Connection;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;

public class StompConnectionIdentification {
  private static final int MAX_LOCALID = 65535;

  private final Connection connection;
  private long brokerId;
  private long connectionId;
  private long lastLocalId = 0;

  public StompConnectionIdentification(Connection connection) {
    this.connection = connection;
  }

  public void setNewConnectionID() throws EGeneralException, IOException {
    Message message = new Message(SessionConfig.getAdminPrefix(connection.getEffectiveUid(),
        connection.getApplicationId())
        + ".getConnectionID");
    IJobResolver defIJobResolver = connection;
    Message reply = connection.getDefaultSession().request(
        message, -1, defIJobResolver);
    brokerId = reply.readLong();
    connectionId = reply.readLong();
    lastLocalId = 0L;
  }

  public long getNextMessageID() throws EGeneralException, IOException {
    synchronized (this) {
      // Synchronized so that concurrent callers get distinct IDs. The counter runs from 1 to
      // 65535, and after a renewal the returned ID uses counter 0.
      if (++lastLocalId > MAX_LOCALID) {
        setNewConnectionID();
      }
      // Keeps the low 32 bits of the connection ID, shifts them left by 16 and ORs in the counter;
      // for example, connectionId 3 with counter 5 gives 3<<16 | 5 = 196613.
      return (connectionId & 0xFFFFFFFFL) << 16 | lastLocalId;
    }
  }

  public long getBrokerId() {
    return brokerId;
  }

  long getConnectionID() {
    return connectionId;
  }

}
