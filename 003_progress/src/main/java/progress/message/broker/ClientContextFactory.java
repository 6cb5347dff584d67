/*
 * Plug-in hook: makes a client's context, or returns null to decline.
 */
package progress.message.broker;

import progress.message.zclient.ClientSecurityContext;

public interface ClientContextFactory
{
  IClientContext createContext(long clientId, ClientSecurityContext csc, AgentConnection acon);
}
