/*
 * Creates client contexts for HTTP clients, picking them out by their app id prefix, and enables
 * the HTTP client context manager when the factory is constructed.
 */
package com.bradetec.net.http;

import progress.message.broker.AgentConnection;
import progress.message.broker.ClientContextFactory;
import progress.message.broker.IClientContext;
import progress.message.zclient.ClientSecurityContext;

public class HttpClientContextFactory implements ClientContextFactory
{
	public HttpClientContextFactory()
	{
		HttpClientContextManager.getInstance().enable();
	}
	
	@Override
	public IClientContext createContext (long clientId, ClientSecurityContext csc, AgentConnection conn)
	{
		//HTTP clients are recognized by the $http$ app id prefix
		String appid = csc.getAppid();
		if (appid != null && appid.startsWith(HttpProtocolHandler.getAppIdPrefix()))
		{
			// The conn argument is not passed on; the context gets a null connection.
			return new HttpClientContext(clientId, csc, null);
		}
		// A null app id, or any other prefix, yields no context.
		return null;
	}
}
